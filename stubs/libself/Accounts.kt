/*
 * Stand-in for the native library "self" (see README.md): accounts, their keychain and storage,
 * and the in-process servers that they reach by endpoint: the relay (inboxes, groups, messages,
 * push registrations), the registry (identity documents, backups) and the object store.
 */
package libself

import com.taldavex.selfsdk.kmp.error.SelfStatus
import java.io.File
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/** One stand-in server per endpoint string; an account uses it in the role of that endpoint. */
class Server {
    val inboxes = ConcurrentHashMap<Key, Pair<AccountState, Long>>()
    val groups = ConcurrentHashMap<Key, MutableSet<Key>>()
    val sequences = ConcurrentHashMap<Key, AtomicLong>()
    val documents = ConcurrentHashMap<Key, MutableList<Fields>>()
    val registrations = ConcurrentHashMap<Key, Fields>()
    val pushes = ConcurrentHashMap<Key, Pair<Key, Fields>>()
    val backups = ConcurrentHashMap<Key, ByteArray>()
    val objects = ConcurrentHashMap<String, ByteArray>()
    private val delivery = Executors.newSingleThreadExecutor { Thread(it, "relay").apply { isDaemon = true } }

    /** The account that an address reaches now: an inbox that is open and not expired. */
    fun reach(address: Key) = inboxes[address]?.takeIf { it.second == 0L || it.second > Crypto.now() }?.first

    /** Runs an event of an account on this relay's delivery thread, after those sent before it. */
    fun post(account: AccountState?, event: String, vararg values: Any?) {
        delivery.execute { account?.events?.get(event)?.invoke(*values) }
    }

    companion object {
        private val servers = ConcurrentHashMap<String, Server>()

        fun at(endpoint: String): Server = servers.getOrPut(endpoint) { Server() }
    }
}

/** What an account keeps: in memory, or in its storage file under the storage key. */
class Store : Serializable {
    val keys = ConcurrentHashMap<Key, ByteArray>()
    val inboxes = ConcurrentHashMap<Key, Long>()
    val groups = ConcurrentHashMap<Key, Key>()
    val credentials = CopyOnWriteArrayList<Signed>()
    val presentations = CopyOnWriteArrayList<Signed>()
    val exchanges = CopyOnWriteArrayList<Fields>()
    val objects = ConcurrentHashMap<String, Fields>()
    val tokens = CopyOnWriteArrayList<Fields>()
}

class AccountState {
    var store = Store()
    var file: File? = null
    var storageKey = ByteArray(0)
    var events = mapOf<String, Callback?>()
    private var servers: List<Server>? = null
    val rpc get() = (servers ?: throw IllegalStateException("account not configured"))[0]
    val objects get() = rpc.let { servers!![1] }
    val relay get() = rpc.let { servers!![2] }

    fun configure(args: List<Any?>) {
        val key = args[1] as ByteArray
        require(key.size == 32) { "the storage key is 32 bytes" }
        val path = (args[0] as String).takeIf { it != ":memory:" }?.let { File(it, "self.account") }
        store = path?.takeIf { it.exists() }?.let { Crypto.decode<Store>(Crypto.open(key, it.readBytes())) } ?: Store()
        file = path
        storageKey = key
        servers = (2..4).map { Server.at(args[it] as String) }
        events = listOf("onConnect", "onDisconnect", "onAcknowledgement", "onError", "onCommit", "onKeyPackage",
            "onMessage", "onProposal", "onWelcome", "onIntegrity").mapIndexed { i, e -> e to args[6 + i] as Callback? }.toMap()
        store.inboxes.forEach { (inbox, expires) -> relay.inboxes[inbox] = this to expires }
        save()
    }

    @Synchronized
    fun save() {
        file?.run { parentFile.mkdirs(); writeBytes(Crypto.seal(storageKey, Crypto.encode(store))) }
    }

    fun newKey(type: Int) = Crypto.newKey(type).also { store.keys[it.first] = it.second; save() }.first

    /** Takes this account's inboxes off the relay, if it ever joined one. */
    fun leave() = servers?.let { relay.inboxes.values.removeIf { it.first === this } }

    /** A new signing key, registered with the relay as an inbox until expires (0: no end). */
    fun openInbox(expires: Long) = relay.let { relay ->
        newKey(0).also {
            store.inboxes[it] = expires
            relay.inboxes[it] = this to expires
            save()
        }
    }

    fun privateKey(key: Key) = store.keys[key] ?: throw IllegalStateException("key not in the keychain")

    /** The group that address names or shares with this account. */
    fun groupWith(address: Key) = if (store.groups.containsKey(address)) address
    else store.groups.keys.firstOrNull { relay.groups[it]?.contains(address) == true }

    fun memberAs(group: Key) = store.groups[group] ?: throw IllegalArgumentException("not a member of that group")
}

fun Call.account() = me<AccountState>()

object Accounts {
    /** Runs block and reports its outcome as a status. */
    private fun status(block: () -> Unit): SelfStatus = try {
        block()
        SelfStatus(0)
    } catch (e: RuntimeException) {
        Status.of(e)
    }

    fun register() = with(Dispatcher) {
        on("account.Account\$Companion.initialize") { Handles.put(AccountState()) }
        on("account.Account.configure") {
            status {
                account().configure(args)
                account().events["onConnect"]?.invoke()
            }
        }
        on("account.Account.destroy") {
            val a = self as? AccountState
            Handles.drop(Dispatcher.ptr(wrapper))
            a?.leave()
            a?.events?.get("onDisconnect")?.invoke(SelfStatus(0))
        }
        on("account.Account.keychainSigningCreate") { account().newKey(0) }
        on("account.Account.keychainExchangeCreate") { account().newKey(1) }
        on("account.Account.inboxOpen") {
            complete { listOf(account().openInbox(arg(0))) }
        }
        on("account.Account.inboxClose") {
            complete {
                val a = account()
                requireNotNull(a.store.inboxes.remove(arg<Key>(0))) { "no such inbox" }
                a.relay.inboxes.remove(arg<Key>(0))
                a.save()
                listOf()
            }
        }
        on("account.Account.connectionNegotiateOutOfBand") {
            account().rpc
            Fields("fromAddress" to args[0], "toAddress" to args[0], "expires" to args[1])
        }
        on("account.Account.connectionNegotiate") {
            complete {
                val relay = account().relay
                val (from, to) = arg<Key>(0) to arg<Key>(1)
                val members = relay.groups[to]
                if (members != null) {
                    members.forEach { relay.post(relay.reach(it), "onProposal", Fields("toAddress" to to, "fromAddress" to from)) }
                } else {
                    val keyPackage = Fields("fromAddress" to from, "toAddress" to to, "expires" to args[2])
                    val target = relay.reach(to) ?: throw IllegalArgumentException("no one at that address")
                    relay.post(target, "onKeyPackage", Fields("toAddress" to to, "fromAddress" to from, "keyPackage" to keyPackage))
                }
                listOf()
            }
        }
        on("account.Account.connectionEstablish") {
            complete {
                val a = account()
                val (from, keyPackage) = arg<Key>(0) to arg<Fields>(1)
                val expires = keyPackage["expires"] as Long
                check(expires == 0L || expires > Crypto.now()) { "the key package has expired" }
                val group = Crypto.newKey(0).first
                a.relay.groups[group] = ConcurrentHashMap.newKeySet<Key>().apply { add(from) }
                a.store.groups[group] = from
                a.save()
                val to = keyPackage["fromAddress"] as Key
                val welcome = Fields("toAddress" to to, "fromAddress" to from, "group" to group)
                a.relay.post(a.relay.reach(to), "onWelcome", Fields("toAddress" to to, "fromAddress" to from, "welcome" to welcome))
                listOf(group)
            }
        }
        on("account.Account.connectionAccept") {
            complete {
                val a = account()
                val (member, group) = arg<Key>(0) to arg<Fields>(1)["group"] as Key
                val members = a.relay.groups[group] ?: throw IllegalArgumentException("no such group")
                members.forEach { a.relay.post(a.relay.reach(it), "onCommit", Fields("toAddress" to group, "fromAddress" to member)) }
                members += member
                a.store.groups[group] = member
                a.save()
                listOf(group)
            }
        }
        on("account.Account.groupWith") { account().groupWith(arg(0)) }
        on("account.Account.groupMemberAs") { account().memberAs(arg(0)) }
        on("account.Account.messageSend") {
            status {
                val a = account()
                val content = arg<Fields>(1)
                val group = a.groupWith(arg(0)) ?: throw IllegalArgumentException("no group with that address")
                val from = a.memberAs(group)
                val members = a.relay.groups.getValue(group)
                check(from in members) { "not a member of that group" }
                val sequence = a.relay.sequences.getOrPut(group) { AtomicLong() }.incrementAndGet()
                val reference = Fields("id" to content["id"])
                val message = Fields("id" to content["id"], "toAddress" to group, "fromAddress" to from,
                    "content" to content, "sequence" to sequence, "timestamp" to Crypto.now())
                for (member in members - from) {
                    val target = a.relay.reach(member)
                    if (target != null) a.relay.post(target, "onMessage", message)
                    else a.relay.post(a, "onError", reference, SelfStatus(Status.UNREACHABLE))
                }
                a.relay.post(a, "onAcknowledgement", reference)
            }
        }
    }
}
