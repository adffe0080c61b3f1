/*
 * Holds any number of flags, given as varargs, in call order.
 */
package com.taldavex.selfsdk.kmp.event

class FlagSet(vararg val flags: Flag)
