// Stand-in for the custom-qr-generator library (not served): the ARGB color helper.
@file:JvmName("ColorKt")
package com.github.alexzhirkevich.customqrgenerator.style

/** An ARGB color given as a Long literal (0xFFRRGGBB), as an Int. */
fun Color(v: Long): Int = v.toInt()
