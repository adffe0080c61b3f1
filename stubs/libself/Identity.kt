/*
 * Stand-in for the native library "self" (see README.md): identity documents. An operation is a
 * state of named values; a document is the list of operations that the registry of an rpc
 * endpoint took for its address, and its queries replay them.
 */
package libself

import com.taldavex.selfsdk.kmp.identity.Action
import com.taldavex.selfsdk.kmp.identity.Role
import java.util.concurrent.CopyOnWriteArrayList

/** The keys of a document as its operations left them. */
@Suppress("UNCHECKED_CAST")
class Doc(ops: List<Fields>) {
    private class Entry(val description: Fields, val roles: MutableList<Pair<Long, List<Role>>>, var revoked: Long? = null)

    private val entries = LinkedHashMap<Key, Entry>()
    private var deactivated: Long? = null

    init {
        for (op in ops) {
            val at = op["timestamp"] as Long
            val before = entries.values.toList()
            for (a in op["actions"] as List<Fields>) {
                val description = a["description"] as Fields?
                val key = description?.get("address") as Key?
                val roles = a["roles"] as List<Role>?
                val from = a["from"] as Long?
                when (a["action"] as Action) {
                    Action.GRANT -> entries[key!!] = Entry(description!!, mutableListOf(at to roles.orEmpty()))
                    Action.MODIFY -> entries[key]?.roles?.add(at to roles.orEmpty())
                    Action.REVOKE -> entries[key]?.revoked = from
                    Action.RECOVER -> before.forEach { it.revoked = minOf(it.revoked ?: from!!, from!!) }
                    Action.DEACTIVATE -> deactivated = from
                }
            }
        }
    }

    fun names(key: Key) = key in entries

    fun valid(key: Key, at: Long) = entries[key]?.let { it.roles[0].first <= at && (it.revoked ?: Long.MAX_VALUE) > at } == true &&
        (deactivated ?: Long.MAX_VALUE) > at

    fun hasRoles(key: Key, roles: List<*>, at: Long) =
        valid(key, at) && entries.getValue(key).roles.last { it.first <= at }.second.containsAll(roles)

    fun keys(type: Int, roles: List<*>, at: Long) = entries.keys.filter { it.type == type && hasRoles(it, roles, at) }

    fun descriptions(at: Long) = entries.filter { valid(it.key, at) }.map { it.value.description }

    companion object {
        fun unsigned(op: Fields) = Fields().apply { putAll(op); remove("signatures") }

        fun hash(op: Fields) = Crypto.sha3(Crypto.encode(unsigned(op)))
    }
}

object Identity {
    private fun Call.doc() = Doc(me<Fields>().list("operations").map { it as Fields })

    private fun Call.action(action: Action, key: Any?, roles: Any?, from: Any?, method: Any? = null, controller: Any? = null): Any? {
        val description = key?.let { Fields("address" to it, "controller" to controller) }
        if (method != null) description!!["method"] = method
        me<Fields>().list("actions") += Fields("action" to action, "description" to description, "roles" to roles, "from" to from)
        return wrapper
    }

    /** Signs the operation with each of its named signers that the account's keychain holds. */
    private fun sign(a: AccountState, op: Fields) {
        val signatures = op["signatures"] as Fields
        val data = Crypto.encode(Doc.unsigned(op))
        for (signer in op["signers"] as List<*>) {
            a.store.keys[signer]?.let { signatures[(signer as Key).hex] = Crypto.sign(it, data) }
        }
    }

    /** The registry takes an operation that follows the document and is signed with authority. */
    private fun submit(server: Server, op: Fields) {
        val address = op["identifier"] as Key? ?: throw IllegalArgumentException("the operation names no identifier")
        server.documents.compute(address) { _, kept ->
            val ops = kept ?: CopyOnWriteArrayList()
            require(op["sequence"] == ops.size.toLong()) { "the sequence is not the next" }
            val previous = ops.lastOrNull()?.let { Doc.hash(it) }
            require((op["previousHash"] as ByteArray?).contentEquals(previous)) { "the previous hash is not the last operation's" }
            val data = Crypto.encode(Doc.unsigned(op))
            val signers = (op["signatures"] as Fields).filter { (k, s) -> Crypto.verify(Key(k), data, s as ByteArray) }.keys.map { Key(it) }
            val at = op["timestamp"] as Long
            require(if (ops.isEmpty()) address in signers else signers.any { Doc(ops).hasRoles(it, listOf(Role.INVOCATION), at) }) {
                "not signed by a key with authority"
            }
            ops.apply { add(Fields().apply { putAll(op) }) }
        }
    }

    private fun operations(a: AccountState, address: Key) =
        a.rpc.documents[address] ?: throw IllegalArgumentException("no document at that address")

    private fun resolve(a: AccountState, address: Key) = Doc(operations(a, address))

    fun register() = with(Dispatcher) {
        on("identity.OperationBuilder\$Companion.initialize") { Handles.put(Fields()) }
        for (name in listOf("identifier", "sequence", "timestamp", "previousHash")) {
            on("identity.OperationBuilder.$name") { me<Fields>()[name] = args[0]; wrapper }
        }
        for (kind in listOf("Signing", "Exchange")) {
            on("identity.OperationBuilder.grantEmbedded$kind") { action(Action.GRANT, args[0], args[1], null) }
            on("identity.OperationBuilder.modify$kind") { action(Action.MODIFY, args[0], args[1], null) }
            on("identity.OperationBuilder.revoke$kind") { action(Action.REVOKE, args[0], null, args[1]) }
        }
        on("identity.OperationBuilder.grantReferenced") { action(Action.GRANT, args[2], args[3], null, args[0], args[1]) }
        on("identity.OperationBuilder.recover") { action(Action.RECOVER, null, null, args[0]) }
        on("identity.OperationBuilder.deactivate") { action(Action.DEACTIVATE, null, null, args[0]) }
        on("identity.OperationBuilder.signWith") { me<Fields>().list("signers") += args[0]; wrapper }
        on("identity.OperationBuilder.finish") {
            val b = me<Fields>()
            Fields("identifier" to b["identifier"], "sequence" to (b["sequence"] ?: 0L), "timestamp" to (b["timestamp"] ?: Crypto.now()),
                "previousHash" to b["previousHash"], "actions" to ArrayList(b.list("actions")), "signers" to ArrayList(b.list("signers")),
                "signatures" to Fields())
        }
        on("identity.Operation.hash") { Doc.hash(me()) }
        on("identity.Operation.signedBy") {
            (me<Fields>()["signatures"] as Fields)[arg<Key>(0).hex]?.let { Crypto.verify(arg(0), Crypto.encode(Doc.unsigned(me())), it as ByteArray) } == true
        }
        on("identity.Operation.encodeBytes") { Crypto.encode(me<Fields>()) }
        on("identity.Operation\$Companion.decodeBytes") {
            val op = Crypto.decode<Fields>(arg(1))
            require(op.containsKey("signatures") && op.getOrPut("identifier") { args[0] } == args[0]) { "not an operation of that document" }
            op
        }
        on("identity.Document\$Companion.initialize") { Handles.put(Fields()) }
        on("identity.Document.create") {
            val ops = me<Fields>().list("operations").map { it as Fields }
            Fields("identifier" to me<Fields>()["address"], "sequence" to ops.size.toLong(), "timestamp" to Crypto.now(),
                "previousHash" to ops.lastOrNull()?.let { Doc.hash(it) })
        }
        for (kind in listOf("Signing", "Exchange")) {
            on("identity.Document.validAt$kind") { doc().valid(arg(0), arg(1)) }
            on("identity.Document.hasRolesAt$kind") { doc().hasRoles(arg(0), arg(1), arg(2)) }
        }
        on("identity.Document.signingKeys") { doc().keys(0, listOf<Role>(), Crypto.now()) }
        on("identity.Document.signingKeysWithRoles") { doc().keys(0, arg(0), Crypto.now()) }
        on("identity.Document.signingKeysWithRolesAt") { doc().keys(0, arg(0), arg(1)) }
        on("identity.Document.descriptionsAt") { doc().descriptions(arg(0)) }
        on("account.Account.identitySign") { sign(account(), arg(0)) }
        on("account.Account.identityExecute") {
            complete {
                val a = account()
                sign(a, arg(0))
                submit(a.rpc, arg(0))
                listOf()
            }
        }
        on("account.Account.identityResolve") {
            complete {
                listOf(Fields("address" to arg<Key>(0), "operations" to ArrayList(operations(account(), arg(0)))))
            }
        }
        on("account.Account.identityList") { account().let { a -> a.rpc.documents.keys.filter { a.store.keys.containsKey(it) } } }
        on("account.Account.keychainSigningAssociatedWith") {
            val a = account()
            val doc by lazy { resolve(a, arg(0)) }
            a.store.keys.keys.filter { it.type == 0 && doc.hasRoles(it, arg(1), Crypto.now()) }
        }
        on("account.Account.keychainSigningAssociatedTo") {
            val a = account()
            val doc by lazy { resolve(a, arg(0)) }
            a.store.keys.keys.filter { it.type == 0 && doc.names(it) }
        }
        on("account.Account.register") {
            complete {
                val a = account()
                val address = arg<Key?>(0) ?: a.openInbox(0)
                val attestation = a.events["onIntegrity"]?.let {
                    it(Fields("requestHash" to Crypto.sha3(address.bytes))) ?: throw IllegalStateException("no attestation")
                }
                a.rpc.registrations[address] = Fields("address" to address, "attestation" to attestation)
                listOf(Fields("address" to address))
            }
        }
        for (kind in listOf("playIntegrity", "deviceCheck")) {
            on("platform.Attestation\$Companion.$kind") { Fields("kind" to kind, "applicationAddress" to args[0], "integrityToken" to args[1]) }
        }
    }
}
