/*
 * Builds one scrollable screen in code whose buttons drive the whole app. The buttons read the eID
 * card through SmartCardEidReader, connect the signing card through the CardEdgeSmartCard kept for
 * the activity's life, pick a PDF, sign it and verify its signatures. The picked PDF's bytes are
 * kept in pdfBytes, which both signing and verifying use. A successful signing stores its output
 * in signedPdf and opens a save dialog, whose result writes those bytes. Card and reader jobs
 * report through (result, error) callbacks that set the status texts, and verification runs on its
 * own thread and posts its report back to the UI thread.
 */
package com.evvorio.pdfalat

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

// The app's start: one screen, built in code, that reads the eID card, connects the signing card,
// signs a chosen PDF with it and verifies PDF signatures.
class ToolActivity : Activity() {
    /**
     * One card connection for the activity's lifetime: created in onCreate, used by connectCard
     * and signPdf, and closed in onDestroy.
     */
    private lateinit var card: CardEdgeSmartCard
    private lateinit var eidText: TextView
    private lateinit var portrait: ImageView
    private lateinit var cardText: TextView
    private lateinit var pdfText: TextView
    private lateinit var pinField: EditText
    private lateinit var pageField: EditText
    private lateinit var positionChoice: Spinner
    private lateinit var sizeChoice: Spinner
    private lateinit var reasonField: EditText
    private lateinit var locationField: EditText
    private lateinit var timestampSwitch: Switch
    private lateinit var tsaField: EditText
    private lateinit var signText: TextView
    private lateinit var verifyText: TextView
    /**
     * Bytes of the last picked PDF. It is null until a pick succeeds, and signPdf and verifyPdf
     * stop with a message while it is null.
     */
    private var pdfBytes: ByteArray? = null
    /**
     * Output of the last successful signing, written out when the save dialog returns with
     * SAVE_PDF.
     */
    private var signedPdf: ByteArray? = null

    /**
     * Every view is appended to one vertical column, so the order of the calls below is the order
     * on screen. The page, position, size and TSA fields start from the defaults of
     * PdfCardSigner.Options.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        card = CardEdgeSmartCard(this)
        val defaults = PdfCardSigner.Options()
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        // Local helpers: each creates a view, configures it, appends it to the column and returns
        // it, so it can be stored in a lateinit field.
        fun text() = TextView(this).also { column.addView(it) }
        fun button(label: String, onClick: () -> Unit) = Button(this).also {
            it.text = label
            it.setOnClickListener { onClick() }
            column.addView(it)
        }
        fun field(hint: String, type: Int, value: String = "") = EditText(this).also {
            it.hint = hint
            it.inputType = type
            it.setText(value)
            column.addView(it)
        }
        fun choice(values: List<String>, selected: String) = Spinner(this).also {
            it.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, values)
            it.setSelection(values.indexOf(selected))
            column.addView(it)
        }

        button("Pročitaj ličnu kartu") { readEid() }
        eidText = text()
        portrait = ImageView(this).also { column.addView(it) }
        button("Poveži karticu za potpis") { connectCard() }
        cardText = text()
        button("Izaberi PDF") {
            // The system picker hands the chosen Uri back through onActivityResult with request
            // code PICK_PDF.
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")
            startActivityForResult(pick, PICK_PDF)
        }
        pdfText = text()
        // Number input with the password variation, so only digits are accepted and they are
        // masked.
        pinField = field("PIN", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        pageField = field("Broj strane", InputType.TYPE_CLASS_NUMBER, defaults.pageNumber.toString())
        positionChoice = choice(POSITIONS, defaults.position)
        sizeChoice = choice(SIZES, defaults.size)
        reasonField = field("Razlog", InputType.TYPE_CLASS_TEXT)
        locationField = field("Mesto", InputType.TYPE_CLASS_TEXT)
        timestampSwitch = Switch(this).also {
            it.text = "Dodaj vremenski žig (TSA)"
            column.addView(it)
        }
        tsaField = field("TSA URL", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, defaults.tsaUrl)
        button("Potpiši PDF") { signPdf() }
        signText = text()
        button("Proveri PDF") { verifyPdf() }
        verifyText = text()
        setContentView(ScrollView(this).apply { addView(column) })
    }

    /**
     * Closes the card connection before the activity is torn down.
     */
    override fun onDestroy() {
        card.close()
        super.onDestroy()
    }

    /**
     * Creates a fresh SmartCardEidReader on each press. On failure the error text replaces the
     * values and the portrait is cleared. On success each labelled value becomes one line,
     * followed by the card's ATR.
     */
    private fun readEid() {
        eidText.text = "Čitam ličnu kartu…"
        SmartCardEidReader(this).read { result, error ->
            if (result == null) {
                eidText.text = error
                portrait.setImageDrawable(null)
                return@read
            }
            eidText.text = (result.values.map { "${it.key}: ${it.value}" } + "ATR: ${result.atr}").joinToString("\n")
            // The portrait is optional: a missing JPEG gives null, which clears the image.
            portrait.setImageBitmap(result.portraitJpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
        }
    }

    /**
     * Shows the card's details one per line on success; when info is null the Elvis shows the
     * error text instead.
     */
    private fun connectCard() {
        cardText.text = "Povezujem karticu za potpis…"
        card.connect { info, error ->
            cardText.text = info?.let {
                listOf(
                    "Čitač: ${it.readerName}",
                    "Proizvođač: ${it.manufacturer}",
                    "ATR: ${it.atr}",
                    "Subjekat: ${it.subject}",
                    "Potpisnik: ${it.signerName}",
                    "Izdavalac: ${it.issuer}",
                    "Serijski broj: ${it.serialNumber}",
                    "Algoritam ključa: ${it.publicKeyAlgorithm}",
                    "Važi od: ${it.validFrom}",
                    "Važi do: ${it.validTo}"
                ).joinToString("\n")
            } ?: error
        }
    }

    /**
     * Serves both document dialogs. A cancelled dialog or a result without a Uri does nothing.
     * PICK_PDF reads the bytes into pdfBytes and shows their size, and SAVE_PDF writes signedPdf
     * to the chosen document and appends the outcome below the signing report.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) return
        if (requestCode == PICK_PDF) {
            pdfText.text = try {
                // If reading throws, the assignment never happens, so pdfBytes keeps its previous
                // value while the error is shown. If the resolver gives no stream, pdfBytes
                // becomes null and the size reads 0 B.
                pdfBytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                "PDF: $uri (${pdfBytes?.size ?: 0} B)"
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
        } else if (requestCode == SAVE_PDF) {
            // With no signed output yet there is nothing to save.
            val bytes = signedPdf ?: return
            signText.append(
                try {
                    contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                    "\nSačuvano: $uri"
                } catch (e: Exception) {
                    "\n" + (e.message ?: e.javaClass.simpleName)
                }
            )
        }
    }

    /**
     * Gathers the options from the form and hands the PDF and PIN to the card. A page field that
     * is not a number becomes 0, and the signer name comes from the last card connect, or is empty
     * if there was none.
     */
    private fun signPdf() {
        val pdf = pdfBytes ?: run {
            signText.text = "Prvo izaberite PDF."
            return
        }
        val options = PdfCardSigner.Options(
            pageNumber = pageField.text.toString().toIntOrNull() ?: 0,
            position = positionChoice.selectedItem as String,
            size = sizeChoice.selectedItem as String,
            reason = reasonField.text.toString(),
            location = locationField.text.toString(),
            signerName = card.lastInfo()?.signerName.orEmpty(),
            addTimestamp = timestampSwitch.isChecked,
            tsaUrl = tsaField.text.toString()
        )
        signText.text = "Potpisujem…"
        // The callback gets either a result or an error text. On success the report lists the CMS
        // size, the local check and the page, plus a timestamp line only when one was added;
        // listOfNotNull drops the null otherwise.
        card.sign(pdf, pinField.text.toString(), options) { result, error ->
            if (result == null) {
                signText.text = error
                return@sign
            }
            signedPdf = result.signedPdf
            signText.text = listOfNotNull(
                "PDF je potpisan.",
                "CMS: ${result.cmsSize} B",
                "Lokalna provera potpisa: ${yesNo(result.signatureVerified)}",
                "Strana: ${result.pageNumber}",
                if (result.timestampAdded) "Vremenski žig: ${result.timestampTime} (${result.tsaUrl})" else null
            ).joinToString("\n")
            // Saving is offered right after each successful signing, and the chosen Uri comes back
            // to onActivityResult as SAVE_PDF.
            val save = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf").putExtra(Intent.EXTRA_TITLE, "potpisan.pdf")
            startActivityForResult(save, SAVE_PDF)
        }
    }

    /**
     * Verification runs on a worker thread. The deadline is a point on the elapsedRealtime clock,
     * press time plus 15 000 ms, and it is passed to verifyPdf together with this context for its
     * online checks.
     */
    private fun verifyPdf() {
        val pdf = pdfBytes ?: run {
            verifyText.text = "Prvo izaberite PDF."
            return
        }
        verifyText.text = "Proveravam potpise…"
        val deadline = SystemClock.elapsedRealtime() + ONLINE_CHECK_MS
        Thread {
            val result = PdfCardSigner.verifyPdf(pdf, this, deadline)
            // Views may only be touched on the UI thread, so the report is posted back.
            runOnUiThread { verifyText.text = describe(result) }
        }.start()
    }

    /**
     * Builds the report: the overall message and counts, then one block per signature. Each block
     * holds its ByteRange and CMS checks, the timestamp (or "nema" when absent), the certificate,
     * and the trust-chain, OCSP, CRL and internet statuses.
     */
    private fun describe(result: PdfCardSigner.VerifyResult): String = buildString {
        append(result.message)
        append("\nPotpisa: ${result.signatureCount}, validnih: ${result.validSignatureCount}, nevalidnih: ${result.invalidSignatureCount}")
        for (s in result.signatures) {
            append("\n\nPotpis ${s.index}: ${if (s.valid) "VALIDAN" else "NEVALIDAN"}")
            append("\nPotpisnik: ${s.signerName}")
            append("\nVreme potpisa: ${s.signingTime}")
            append("\nByteRange: ${yesNo(s.byteRangeValid)}, CMS: ${yesNo(s.cmsValid)}")
            append("\nVremenski žig: ")
            append(if (s.timestampPresent) "${if (s.timestampValid) "validan" else "nevalidan"}, ${s.timestampTime}, ${s.timestampTsaSubject}" else "nema")
            append("\nSertifikat: ${s.certificateSubject}")
            append("\nIzdavalac: ${s.certificateIssuer}")
            append("\nSerijski broj: ${s.certificateSerial}, ${s.certificatePublicKeyAlgorithm}")
            append("\nVaži: ${s.certificateValidFrom} – ${s.certificateValidTo} (sada važi: ${yesNo(s.certificateCurrentlyValid)})")
            append("\nLanac poverenja: ${s.trustChainStatus}")
            // The trust-chain detail is appended only when it has text.
            if (s.trustChainDetail.isNotBlank()) append(" – ${s.trustChainDetail}")
            append("\nOCSP: ${s.ocspStatus}, CRL: ${s.crlStatus}, internet: ${s.internetStatus}")
        }
    }

    private fun yesNo(value: Boolean): String = if (value) "da" else "ne"

    /**
     * PICK_PDF and SAVE_PDF tell the two document dialogs apart in onActivityResult. POSITIONS and
     * SIZES are the spinner entries, and the selected text goes into Options unchanged.
     */
    companion object {
        private const val PICK_PDF = 1
        private const val SAVE_PDF = 2
        private const val ONLINE_CHECK_MS = 15_000L
        private val POSITIONS = listOf("Gore levo", "Gore desno", "Sredina", "Dole levo", "Dole desno")
        private val SIZES = listOf("Small", "Medium", "Large")
    }
}
