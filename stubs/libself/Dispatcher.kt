/*
 * Stand-in for the native library "self" (see README.md): not the real library. self.c binds every
 * `external fun` of the project to Dispatcher.call, which runs the implementation registered under
 * its key ("message.Chat$Companion.decode") on the JVM.
 */
package libself

import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.event.FlagSet
import com.taldavex.selfsdk.kmp.identity.RoleSet
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.JarURLConnection
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

const val PREFIX = "com.taldavex.selfsdk.kmp."
/** Byte arrays cross by value, but for this call, which fills the caller's own array. */
const val FILLS_ARRAY = "crypto.Random\$Companion.readBytes"

/** The stand-in's failing status codes; 0 is success. */
object Status {
    const val BAD_INPUT = 1
    const val WRONG_STATE = 2
    const val UNSUPPORTED = 3
    const val UNREACHABLE = 4

    fun of(e: Throwable) = SelfStatus(
        when (e) {
            is IllegalArgumentException -> BAD_INPUT
            is IllegalStateException -> WRONG_STATE
            else -> UNSUPPORTED
        }
    )
}

/** A state made of named values, kept sorted so that its encoding is always the same. */
class Fields(vararg pairs: Pair<String, Any?>) : TreeMap<String, Any?>() {
    init {
        pairs.forEach { put(it.first, it.second) }
    }

    @Suppress("UNCHECKED_CAST")
    fun list(name: String) = getOrPut(name) { ArrayList<Any?>() } as MutableList<Any?>
}

/** The one handle table: ptr -> state, never 0. */
object Handles {
    private val states = ConcurrentHashMap<Long, Any>()
    private val next = AtomicLong()

    fun put(state: Any): Long = next.incrementAndGet().also { states[it] = state }

    operator fun get(ptr: Long?): Any? = ptr?.let { states[it] }

    fun drop(ptr: Long?) {
        ptr?.let { states.remove(it) }
    }
}

/** A Kotlin function handed to a native call, converting what it is given to its declared types. */
class Callback(private val fn: Any, private val types: List<Class<*>>) {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(vararg a: Any?): Any? {
        val v = a.mapIndexed { i, x -> Dispatcher.out(types[i], x) }
        return Dispatcher.state(
            when (v.size) {
                0 -> (fn as () -> Any?)()
                1 -> (fn as (Any?) -> Any?)(v[0])
                2 -> (fn as (Any?, Any?) -> Any?)(v[0], v[1])
                else -> (fn as (Any?, Any?, Any?) -> Any?)(v[0], v[1], v[2])
            }
        )
    }

    val arity get() = types.size
}

/** One native call: the wrapper it was made on, that wrapper's state, and the resolved arguments. */
class Call(val wrapper: Any?, val self: Any?, val args: List<Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arg(i: Int) = args[i] as T

    inline fun <reified T> me(): T = self as? T ?: throw IllegalStateException("no ${T::class.simpleName} behind this handle")

    /** Reports block's results through the last argument, or a failing status and nulls. */
    fun complete(block: () -> List<Any?>) {
        val cb = arg<Callback>(args.size - 1)
        val results = try {
            block()
        } catch (e: RuntimeException) {
            cb(Status.of(e), *arrayOfNulls(cb.arity - 1))
            return
        }
        cb(SelfStatus(0), *results.toTypedArray())
    }
}

object Dispatcher {
    private val impls = HashMap<String, Call.() -> Any?>()
    private val methods = ConcurrentHashMap<String, Method>()
    private val ptrFields = java.util.Collections.synchronizedMap(HashMap<Class<*>, Field?>())

    fun on(key: String, impl: Call.() -> Any?) {
        impls[key] = impl
    }

    init {
        Crypto.register()
        Contents.register()
        Accounts.register()
        Identity.register()
        Credentials.register()
        Objects.register()
    }

    @JvmStatic
    external fun bind(target: Class<*>, name: String, signature: String, key: String)

    /** Binds every native method of the project's classes, wherever they are on the class path. */
    @JvmStatic
    fun bindAll() {
        val loader = Dispatcher::class.java.classLoader
        val path = PREFIX.replace('.', '/').trimEnd('/')
        val names = sortedSetOf<String>()
        for (url in loader.getResources(path)) {
            if (url.protocol == "jar") {
                (url.openConnection() as JarURLConnection).jarFile.entries().toList().map { it.name }
                    .filter { it.startsWith(path) && it.endsWith(".class") }.forEach { names += it }
            } else {
                val root = File(url.toURI()).parentFile.parentFile.parentFile.parentFile
                File(url.toURI()).walk().filter { it.name.endsWith(".class") }
                    .forEach { names += it.relativeTo(root).path }
            }
        }
        for (name in names) {
            val cls = Class.forName(name.removeSuffix(".class").replace('/', '.'), false, loader)
            for (m in cls.declaredMethods.filter { Modifier.isNative(it.modifiers) }) {
                val key = cls.name.removePrefix(PREFIX) + "." + m.name
                methods[key] = m
                bind(cls, m.name, m.parameterTypes.joinToString("", "(", ")") { descriptor(it) } + descriptor(m.returnType), key)
            }
        }
    }

    private fun descriptor(c: Class<*>): String = when {
        c == Void.TYPE -> "V"
        c == java.lang.Long.TYPE -> "J"
        c == java.lang.Boolean.TYPE -> "Z"
        c.isPrimitive -> throw UnsupportedOperationException("no binding for ${c.name}")
        c.isArray -> c.name.replace('.', '/')
        else -> "L" + c.name.replace('.', '/') + ";"
    }

    @JvmStatic
    fun call(key: String, self: Any?, args: Array<Any?>): Any? {
        val method = methods.getValue(key)
        val types = method.genericParameterTypes
        val call = Call(self, state(self), args.mapIndexed { i, a -> if (key == FILLS_ARRAY) a else resolve(a, types[i]) })
        val impl = impls[key] ?: fallback(method, call) ?: throw UnsupportedOperationException(key)
        return out(method.returnType, call.impl())
    }

    /** destroy of any class, and the getters of states made of named values. */
    private fun fallback(method: Method, call: Call): (Call.() -> Any?)? = when {
        method.name == "destroy" -> { { Handles.drop(ptr(wrapper)) } }
        call.self is Fields && call.args.isEmpty() -> { { (self as Fields).let { if (it.containsKey(method.name)) it[method.name] else empty(method.returnType) } } }
        else -> null
    }

    private fun empty(c: Class<*>): Any? = when {
        c == java.lang.Long.TYPE -> 0L
        c == java.lang.Boolean.TYPE -> false
        c.isArray && !c.componentType.isPrimitive -> emptyList<Any>()
        else -> null
    }

    private fun ptrField(c: Class<*>) = ptrFields.getOrPut(c) {
        c.declaredFields.firstOrNull { it.name == "ptr" && c.name.startsWith(PREFIX) }?.also { it.isAccessible = true }
    }

    fun ptr(wrapper: Any?): Long? = wrapper?.let { ptrField(it.javaClass)?.get(it) as Long? }

    /** The state behind a wrapper, or the value itself when it is none. */
    fun state(v: Any?): Any? = if (v != null && ptrField(v.javaClass) != null) Handles[ptr(v)] else v

    private fun resolve(a: Any?, type: Type): Any? = when (a) {
        is ByteArray -> a.clone()
        is Array<*> -> a.mapTo(ArrayList()) { state(it) }
        is RoleSet -> a.roles.toList()
        is FlagSet -> a.flags.toList()
        is Function<*> -> Callback(a, ((type as ParameterizedType).actualTypeArguments.dropLast(1)).map { rawClass(it) })
        else -> state(a)
    }

    private fun rawClass(t: Type): Class<*> = when (t) {
        is Class<*> -> t
        is ParameterizedType -> rawClass(t.rawType)
        is WildcardType -> rawClass(t.lowerBounds.firstOrNull() ?: t.upperBounds[0])
        is GenericArrayType -> java.lang.reflect.Array.newInstance(rawClass(t.genericComponentType), 0).javaClass
        else -> Any::class.java
    }

    /** Turns an implementation's result into the declared type: wrappers get a new handle. */
    fun out(type: Class<*>, v: Any?): Any? = when {
        v is ByteArray -> v.clone()
        v == null || type.isInstance(v) || type.isPrimitive -> v
        type.isArray -> (v as Collection<*>).let { c ->
            val a = java.lang.reflect.Array.newInstance(type.componentType, c.size)
            c.forEachIndexed { i, e -> java.lang.reflect.Array.set(a, i, out(type.componentType, e)) }
            a
        }
        type == RoleSet::class.java -> RoleSet(*(v as List<*>).map { it as com.taldavex.selfsdk.kmp.identity.Role }.toTypedArray())
        type == FlagSet::class.java -> FlagSet(*(v as List<*>).map { it as com.taldavex.selfsdk.kmp.event.Flag }.toTypedArray())
        type.isInterface -> out(concrete(v), v)
        else -> wrap(type, v)
    }

    private fun concrete(v: Any): Class<*> = when (v) {
        is Key -> if (v.type == 0) com.taldavex.selfsdk.kmp.keypair.signing.PublicKey::class.java
        else com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey::class.java
        is Fields -> if (v.containsKey("method")) com.taldavex.selfsdk.kmp.identity.Reference::class.java
        else com.taldavex.selfsdk.kmp.identity.Embedded::class.java
        else -> throw IllegalStateException("no wrapper for ${v.javaClass.name}")
    }

    /** A wrapper of the project's own class over a new handle of state. */
    fun wrap(type: Class<*>, state: Any): Any {
        val ptr = Handles.put(state)
        if (type == com.taldavex.selfsdk.kmp.identity.Document::class.java) {
            return type.getDeclaredMethod("fromPtr", java.lang.Long.TYPE).also { it.isAccessible = true }.invoke(null, ptr)
        }
        val c = type.declaredConstructors.first { it.parameterCount == 1 }.also { it.isAccessible = true }
        return c.newInstance(ptr)
    }
}
