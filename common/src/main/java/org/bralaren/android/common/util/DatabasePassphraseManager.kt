/*
 * Keeps one database passphrase on disk, encrypted with an Android keystore key, and hands it out
 * in plain form. getPassphrase tries to read and decrypt the stored file. When the file does not
 * exist, it creates random bytes of the configured length, encrypts them, writes them through
 * AtomicFile and returns the plain bytes. Every encrypt and decrypt looks up the key through the
 * CryptoProvider and binds the ciphertext to a fixed associated-data label.
 */
package org.bralaren.android.common.util

import androidx.core.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

class DatabasePassphraseManager(
    private val passphraseFilePath: String,
    private val passphraseLength: Int,
    private val androidKeystoreKmsKeyPath: String,
    private val cryptoProvider: CryptoProvider
) {
    class PassphraseStorageLoadingError(m: String? = null, e: Exception? = null): Exception(m, e)
    class PassphraseStorageDecryptionError(m: String? = null, e: Exception? = null): Exception(m, e)
    class RootedPassphraseStorageDecryptionError(m: String? = null, e: Exception? = null): Exception(m, e)
    class BaselinePassphraseStorageDecryptionError(m: String? = null, e: Exception? = null): Exception(m, e)
    class PassphraseStorageGenerationError(m: String? = null, e: Exception? = null): Exception(m, e)

    companion object {
        /**
         * Decryption succeeds only with the same bytes used at encryption, so changing this value
         * makes every stored passphrase unreadable.
         */
        val associatedData = "DatabasePassphraseManager".toByteArray()
    }

    private fun kmsKeyUrl() = "android-keystore://$androidKeystoreKmsKeyPath"

    private fun encrypt(value: ByteArray) = cryptoProvider.getOrCreateKmsKey(kmsKeyUrl()).encrypt(value, associatedData)
    private fun decrypt(encryptedValue: ByteArray) = cryptoProvider.getOrCreateKmsKey(kmsKeyUrl()).decrypt(encryptedValue, associatedData)

    private fun storePassphrase(passphrase: ByteArray) {
        val encryptedPassphrase = encrypt(passphrase)
        val file = File(passphraseFilePath)
        file.parentFile?.mkdirs()

        val atomicFile = AtomicFile(file)
        val fos: FileOutputStream = atomicFile.startWrite()

        try {
            fos.write(encryptedPassphrase)
            atomicFile.finishWrite(fos)
        } catch (e: Exception) {
            atomicFile.failWrite(fos)
            throw e
        }
        fos.close()
    }

    private fun loadPassphrase() = try {
        File(passphraseFilePath).let {
            AtomicFile(it).readFully()
        }
    } catch (e: FileNotFoundException) {
        null
    } catch (e: Exception) {
        throw PassphraseStorageLoadingError("loadPassPhrase error", e)
    }?.run {
        try {
            decrypt(this)
        } catch (e: Exception) {
            throw PassphraseStorageDecryptionError("Decryption error", e)
        }
    }

    @Throws(PassphraseStorageGenerationError::class)
    private fun generateAndStoreNewPassphrase(): ByteArray {
        val newPassphrase = cryptoProvider.createRandomData(passphraseLength)
        try {
            storePassphrase(newPassphrase)
            return newPassphrase
        } catch (e: Exception) {
            throw PassphraseStorageGenerationError("Error generating new passphrase", e)
        }
    }

    @Throws(PassphraseStorageGenerationError::class)
    fun getPassphrase() = loadPassphrase() ?: generateAndStoreNewPassphrase()
}
