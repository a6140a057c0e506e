// Stand-in for the Android Keystore, a device's key store that Robolectric lacks: an in-memory JCA
// provider named "AndroidKeyStore" that generates AES keys and keeps them under their alias.
// The tests and the start install it; the app never does.
package fr.brariro.coffremaison.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.*
import javax.crypto.*

object AndroidKeyStoreStandIn {
    // Keys live only in this map for the JVM's lifetime and are shared across tests, unlike the
    // device store, which persists them.
    private val keys = HashMap<String, Key>()

    fun install() {
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.insertProviderAt(object : Provider("AndroidKeyStore", "1", "in-memory stand-in") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        }, 1)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = TODO("not called")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO("not called")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = TODO("not called")
        override fun engineInit(keysize: Int, random: SecureRandom?) = TODO("not called")
        /**
         * Gives a plain SunJCE key and uses only the spec's size and alias, whereas the Android
         * Keystore also enforces the spec's purposes and authentication rules.
         */
        override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES", "SunJCE")
            .apply { init(spec.keySize.takeIf { it > 0 } ?: 256) }.generateKey().also { keys[spec.keystoreAlias] = it }
    }
}
