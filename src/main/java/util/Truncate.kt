package util

/** Keeps the first n characters of s. */
fun truncate(n: Int, s: String): String = s.take(n)
