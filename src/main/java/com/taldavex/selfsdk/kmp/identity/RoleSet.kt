/*
 * Bundles zero or more roles, given as varargs, in call order.
 */
package com.taldavex.selfsdk.kmp.identity

class RoleSet(vararg val roles: Role)
