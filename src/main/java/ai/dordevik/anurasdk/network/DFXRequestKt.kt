package ai.dordevik.anurasdk.network

/**
 * Draws from 36 characters (a-z, 0-9), so seven characters give 36^7, about 7.8e10 values. A
 * length of 0 yields an empty string.
 */
fun getRandomString(length: Int): String {
    val chars = ('a'..'z') + ('0'..'9')
    return (1..length)
        .map { chars.random() }
        .joinToString("")
}
