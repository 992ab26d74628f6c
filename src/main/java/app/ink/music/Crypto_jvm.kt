/*
 * Gives the JVM versions of the byte helpers the shared code calls: random bytes, Base64, hashes,
 * the EC key pair and agreement used for pairing, and AES-GCM through Gcm.
 */
package app.ink.music

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement

private val random = SecureRandom()

fun randomBytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)

fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

/** URL-safe and unpadded, for ids. */
fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

fun md5(b: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(b)

fun sha1(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(b)

fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

/** Lowercase hex. */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

fun gcmSeal(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray = Gcm.seal(key, iv, plain)

fun gcmOpen(key: ByteArray, iv: ByteArray, sealed: ByteArray): ByteArray = Gcm.open(key, iv, sealed)

/** A fresh P-256 key pair. */
fun ecKeys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

/** The key's X.509 SubjectPublicKeyInfo bytes. */
fun spki(k: PublicKey): ByteArray = k.encoded

fun publicKey(spki: ByteArray): PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))

/** The ECDH shared secret between our pair and their public key. */
fun agree(mine: KeyPair, theirs: PublicKey): ByteArray =
    KeyAgreement.getInstance("ECDH").apply { init(mine.private); doPhase(theirs, true) }.generateSecret()
