// Stand-in for the SimpleCardReader library, which no registry serves: reads a bank card's number
// over IsoDep and hands the EMV work on to the served library com.github.devnied.emvnfccard.
package com.evrilix.simplecardreader

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import com.evrilix.simplecardreader.model.EmvCard
import com.github.devnied.emvnfccard.exception.CommunicationException
import com.github.devnied.emvnfccard.parser.EmvTemplate
import com.github.devnied.emvnfccard.parser.IProvider
import java.io.IOException

class SimpleCardReader {

    interface SimpleCardReaderCallback {
        fun cardIsReadyToRead(card: EmvCard)
        fun cardMovedTooFastOrLockedNfc()
        fun errorReadingOrUnsupportedCard()
    }

    /**
     * Reads the card on the calling thread and reports to the callback once: the number read, a
     * tag lost or an IO error, or no card data / any other failure.
     */
    fun readCard(tag: Tag, callback: SimpleCardReaderCallback) {
        val isoDep = IsoDep.get(tag)
        if (isoDep == null) {
            callback.errorReadingOrUnsupportedCard()
            return
        }
        val cardNumber: String?
        try {
            isoDep.connect()
            val config = EmvTemplate.Config()
                .setContactLess(true)
                .setReadAllAids(true)
                .setReadTransactions(false)
                .setReadCplc(false)
                .setReadAt(false)
            val parser = EmvTemplate.Builder()
                .setProvider(IsoDepProvider(isoDep))
                .setConfig(config)
                .build()
            cardNumber = parser.readEmvCard()?.cardNumber
        } catch (e: CommunicationException) {
            callback.cardMovedTooFastOrLockedNfc()
            return
        } catch (e: IOException) {
            callback.cardMovedTooFastOrLockedNfc()
            return
        } catch (e: Exception) {
            callback.errorReadingOrUnsupportedCard()
            return
        } finally {
            try {
                isoDep.close()
            } catch (ignored: IOException) {
            }
        }
        if (cardNumber.isNullOrEmpty()) {
            callback.errorReadingOrUnsupportedCard()
        } else {
            callback.cardIsReadyToRead(EmvCard(cardNumber))
        }
    }

    private class IsoDepProvider(private val isoDep: IsoDep) : IProvider {
        override fun transceive(command: ByteArray): ByteArray {
            try {
                return isoDep.transceive(command)
            } catch (e: TagLostException) {
                throw CommunicationException("Tag lost: ${e.message}")
            } catch (e: IOException) {
                throw CommunicationException(e.message)
            }
        }

        override fun getAt(): ByteArray = isoDep.historicalBytes ?: isoDep.hiLayerResponse ?: ByteArray(0)
    }
}
