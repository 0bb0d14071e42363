package com.cytalia.campfyre.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32C;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Campfyre's client for the BitTorrent Mainline DHT over IPv4. Implements the KRPC wire format
 * (BEP 5: {@code ping} / {@code find_node} / {@code get_peers} / {@code announce_peer}, and BEP 44
 * {@code get} / {@code put} for signed mutable items), a small routing table, a deadline-bounded
 * iterative-lookup engine, bootstrap against the default public nodes, and a serving side that
 * answers other nodes' queries unless the client is read-only.
 *
 * <p>{@link #onDatagram} only copies each packet onto a bounded {@code inbound} queue; {@link
 * #runWorkLoop} decodes and dispatches the queued packets on its own thread, so the receive side
 * never waits on bencode decoding or signature verification.
 */
@Environment(EnvType.CLIENT)
final class CampfyreDht
{
	/** Routing-table size at which the table is treated as established. */
	static final int HEALTHY_ROUTING_TABLE = 16;

	/** Query fan-out per lookup round and per bootstrap round. */
	private static final int TRAVERSAL_FANOUT = 30;

	/** The k of Kademlia - 8 is what nodes answer with. */
	static final int K = 8;

	/** Shared-prefix bits beyond which a node ID must be BEP 42 valid for its apparent address. */
	static final int PLAUSIBLE_SHARED_BITS = 32;
	/** Walk rounds toward our own ID after the seed queries. */
	private static final int BOOTSTRAP_ROUNDS = 3;
	private static final int RECEIVE_BUFFER_BYTES = 8192;
	/**
	 * The retry delay must stay below QUERY_TIMEOUT_MS, or the single retransmit would never
	 * happen before the timeout.
	 */
	private static final int QUERY_RETRY_MS = 2000;
	private static final int QUERY_TIMEOUT_MS = 5000;
	private static final int SLOW_QUERY_MS = 1500;
	private static final int MAINTENANCE_TICK_MS = 500;
	/** Upper bound on routing-table entries; the least recently seen entry is evicted beyond it. */
	private static final int ROUTING_TABLE_CAPACITY = 200;
	/** The write-token secret rotates every five minutes; tokens from the previous secret stay valid. */
	private static final long TOKEN_ROTATE_MS = 300_000;
	/** How long a stored peer announce is served before it expires. */
	private static final long PEER_ANNOUNCE_TTL_MS = 1_800_000;
	/** Storage-specific cap so DHT peer storage cannot become an unbounded memory sink. */
	private static final int MAX_STORED_INFOHASHES = 500;
	/** Each stored infohash also carries an independent peer-list cap. */
	private static final int MAX_PEERS_PER_INFOHASH = 100;
	/** Cap on distinct stored BEP 44 items. */
	private static final int MAX_STORED_ITEMS = 500;
	/** BEP44 mutable-item value limit in bytes. */
	private static final int MAX_MUTABLE_VALUE_BYTES = 1000;

	/** Query/response timeout decisions must not wait behind bencode decoding and signature verification. */
	private static final int INBOUND_QUEUE = 512;

	/**
	 * Well-known public DHT nodes to contact on first start before the routing table is populated.
	 */
	static List<InetSocketAddress> defaultBootstrapNodes()
	{
		String[] seeds = HolePuncher.testOverride("campfyre.test.dhtSeeds", null);
		if (seeds != null)
		{
			// Test-only escape hatch: point the whole DHT at a private set of nodes instead of the real network.
			List<InetSocketAddress> nodes = new ArrayList<>();
			for (String seed : seeds)
			{
				// The last colon splits host and port, so only the final field is read as the
				// port.
				int colon = seed.lastIndexOf(':');
				nodes.add(new InetSocketAddress(seed.substring(0, colon), Integer.parseInt(seed.substring(colon + 1))));
			}
			return nodes;
		}
		return List.of(
			new InetSocketAddress("dht.transmissionbt.com", 6881),
			new InetSocketAddress("dht.libtorrent.org", 25401),
			new InetSocketAddress("router.bittorrent.com", 6881),
			new InetSocketAddress("router.utorrent.com", 6881));
	}

	private final byte[] nodeId;
	/**
	 * The DHT socket this client owns and reads, or null when the owner passes a custom {@link Sender}.
	 * Custom-sender owners feed packets in through {@link #onDatagram} directly.
	 */
	private final DatagramSocket socket;
	private final Sender sender;
	/** Read-only DHT clients send queries to learn from the network, but never answer inbound queries. */
	private final boolean readOnly;
	private volatile boolean running;
	private Thread recvThread;
	private Thread maintainThread;
	private Thread workThread;

	@Environment(EnvType.CLIENT)
	static final class DhtTimeoutException extends RuntimeException
	{
		DhtTimeoutException(String message)
		{
			super(message);
		}
	}

	@Environment(EnvType.CLIENT)
	static final class DhtErrorException extends RuntimeException
	{
		DhtErrorException(String message)
		{
			super(message);
		}
	}

	/** BEP44 mutable-item bytes, associated with the Ed25519 public key and verified signature that made them usable. */
	@Environment(EnvType.CLIENT)
	record MutableItem(byte[] v, long seq, byte[] rawPubKey, byte[] signature) {}

	@Environment(EnvType.CLIENT)
	interface Sender
	{
		/** Sends one DHT payload to one node. */
		void send(byte[] payload, InetSocketAddress to) throws IOException;
	}

	/**
	 * One datagram waiting for {@link #runWorkLoop} to decode and dispatch: a byte copy of the packet
	 * exactly as {@code onDatagram} got it, plus where it came from. The copy is needed because the
	 * receive loop reuses its buffer for the next packet.
	 */
	@Environment(EnvType.CLIENT)
	private record Inbound(byte[] data, InetSocketAddress from)
	{
	}

	/** Query bookkeeping for one in-flight transaction. */
	@Environment(EnvType.CLIENT)
	private static final class PendingQuery
	{
		final CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
		final InetSocketAddress target;
		final byte[] encodedMessage;
		volatile long sentAtMs;
		/** 0 = original send, 1 = the one retransmit already used. */
		volatile int attempts;

		PendingQuery(InetSocketAddress target, byte[] encodedMessage)
		{
			this.target = target;
			this.encodedMessage = encodedMessage;
			this.sentAtMs = System.currentTimeMillis();
		}
	}

	private final ArrayBlockingQueue<Inbound> inbound = new ArrayBlockingQueue<>(INBOUND_QUEUE);
	private final SecureRandom random = new SecureRandom();

	// --- Shared client/server state ---

	/** In-flight queries keyed by transaction id. */
	private final ConcurrentHashMap<Integer, PendingQuery> pending = new ConcurrentHashMap<>();
	/** Keyed "ip:port" for cheap eviction of the oldest entry. */
	private final ConcurrentHashMap<String, DhtNode> routingTable = new ConcurrentHashMap<>();

	// --- Serving side (BEP 5 peer storage, BEP 44 item storage) ---

	/** infohash (hex) -> peers that announced it, each with its storage time. */
	private final ConcurrentHashMap<String, List<StoredPeer>> peerStore = new ConcurrentHashMap<>();

	/** target (hex) -> the signed mutable item, keeping the newest version seen. */
	private final ConcurrentHashMap<String, StoredItem> itemStore = new ConcurrentHashMap<>();
	private volatile byte[] tokenSecretCurrent;
	private volatile byte[] tokenSecretPrevious;
	private volatile long tokenSecretRotatedAtMs;
	/** {@link System#currentTimeMillis} of the last successful reply. Callers wait long after a query is sent,
	 *  so their return time cannot be mistaken for when the DHT actually answered. */
	private volatile long lastAnswerAtMs;

	CampfyreDht(byte[] nodeId, int port) throws SocketException
	{
		this(nodeId, new DatagramSocket(port), false);
	}

	private CampfyreDht(byte[] nodeId, DatagramSocket owned, boolean readOnly)
	{
		if (nodeId == null || nodeId.length != 20)
			throw new IllegalArgumentException("nodeId must be exactly 20 bytes");
		// The id is copied so the caller cannot change it after construction.
		this.nodeId = nodeId.clone();
		this.socket = owned;
		this.sender = (data, to) ->
		{
			owned.send(new DatagramPacket(data, data.length, to));
		};
		this.readOnly = readOnly;
	}

	/** Constructor for owners that send and receive packets themselves through a custom sender. */
	CampfyreDht(byte[] nodeId, Sender sender, boolean readOnly)
	{
		if (nodeId == null || nodeId.length != 20)
			throw new IllegalArgumentException("nodeId must be exactly 20 bytes");
		this.nodeId = nodeId.clone();
		this.socket = null;
		this.sender = sender;
		this.readOnly = readOnly;
	}

	/**
	 * The one entry point for every inbound datagram, whether it arrived on this client's own UDP
	 * socket or was handed in by an owner using a custom {@link Sender}. Copies the packet onto the
	 * bounded inbound queue for the work thread; a full queue drops the packet.
	 */
	void onDatagram(byte[] data, int off, int len, InetSocketAddress from)
	{
		// Packets arriving before start or after close are discarded.
		if (!running || len <= 0) return;
		// offer never blocks. With 512 packets queued, new ones are dropped so the receive thread
		// keeps pace.
		this.inbound.offer(new Inbound(Arrays.copyOfRange(data, off, off + len), from));
	}

	/** The bound UDP port, or -1 when there is no owned socket. */
	int getLocalPort()
	{
		return this.socket == null ? -1 : this.socket.getLocalPort();
	}

	/** Epoch milliseconds of the most recent DHT reply, or zero if none has arrived yet. */
	long lastAnswerAtMs() { return lastAnswerAtMs; }

	/** Routing-table entries currently known to this client in this session. */
	int routingTableSize() { return this.routingTable.size(); }

	// --- Lifecycle ---

	void start()
	{
		if (this.running) return;
		this.running = true;
		this.tokenSecretCurrent = randomBytes(20);
		// The previous secret is random from the start too, so isValidToken never hashes a null
		// secret.
		this.tokenSecretPrevious = randomBytes(20);
		this.tokenSecretRotatedAtMs = System.currentTimeMillis();
		if (this.socket != null)
		{
			this.recvThread = new Thread(this::runReceiveLoop, "campfyre-dht-recv");
			this.recvThread.setDaemon(true);
			this.recvThread.start();
		}
		this.workThread = new Thread(this::runWorkLoop, "campfyre-dht-work");
		this.workThread.setDaemon(true);
		this.workThread.start();
		this.maintainThread = new Thread(this::runMaintenanceLoop, "campfyre-dht-maintain");
		this.maintainThread.setDaemon(true);
		this.maintainThread.start();
		if (this.socket != null) System.out.println("[Campfyre] DHT client listening on UDP " + this.socket.getLocalPort());
	}

	void close()
	{
		this.running = false;
		// Closing the socket comes before the joins so the receive thread is not left blocked in
		// receive.
		if (this.socket != null) this.socket.close();
		if (this.recvThread != null) this.recvThread.interrupt();
		if (this.workThread != null) this.workThread.interrupt();
		if (this.maintainThread != null) this.maintainThread.interrupt();
		// Callers waiting on in-flight queries are failed right away and do not wait for timeouts.
		for (PendingQuery pq : this.pending.values())
			pq.future.completeExceptionally(new DhtTimeoutException("DHT client closed"));
		this.pending.clear();
		// Bounded waits: a worker mid-decode must not hang shutdown. A worker still running after the wait is a daemon.
		joinQuietly(this.recvThread);
		joinQuietly(this.workThread);
		joinQuietly(this.maintainThread);
	}

	private static void joinQuietly(Thread t)
	{
		if (t == null) return;
		try
		{
			t.join(1000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	// --- Query primitives ---

	/** {"id": -> nodeId} -> responder's ID. Also a liveness probe. */
	CompletableFuture<Map<String, Object>> ping(InetSocketAddress target)
	{
		return query(target, "ping", Map.of("id", this.nodeId));
	}

	/** {"id": -> nodeId, "target": -> targetId} -> {"nodes": -> compact node infos}. */
	CompletableFuture<Map<String, Object>> findNode(InetSocketAddress target, byte[] targetId)
	{
		Map<String, Object> args = new LinkedHashMap<>();
		args.put("id", this.nodeId);
		args.put("target", targetId);
		return query(target, "find_node", args);
	}

	/** {"id": -> nodeId, "info_hash": -> infohash} -> {"token": ->..., "values": ->... | "nodes": ->...}. */
	CompletableFuture<Map<String, Object>> getPeers(InetSocketAddress target, byte[] infohash)
	{
		Map<String, Object> args = new LinkedHashMap<>();
		args.put("id", this.nodeId);
		args.put("info_hash", infohash);
		return query(target, "get_peers", args);
	}

	/**
	 * {"id": -> nodeId, "info_hash": -> infohash, "port": -> port, "token": -> token} -> {"id": ->...}.
	 */
	CompletableFuture<Map<String, Object>> announcePeer(InetSocketAddress target, byte[] infohash, int port, byte[] token)
	{
		return announcePeer(target, infohash, port, token, false);
	}
	/**
	 * With {@code implied_port} (BEP 5) set, the responder ignores the advertised port and stores the
	 * source port of the announce packet instead.
	 */
	CompletableFuture<Map<String, Object>> announcePeer(InetSocketAddress target, byte[] infohash, int port, byte[] token, boolean impliedPort)
	{
		Map<String, Object> args = new LinkedHashMap<>();
		args.put("id", this.nodeId);
		args.put("info_hash", infohash);
		// The port is sent as at least 1.
		args.put("port", (long) Math.max(1, port));
		args.put("token", token);
		// implied_port is always sent, as 0 or 1, so the responder never has to assume a default.
		args.put("implied_port", impliedPort ? 1L : 0L);
		return query(target, "announce_peer", args);
	}

	// --- Bootstrap and table maintenance ---

	/**
	 * Initial convergence: one find_node for our own ID against each seed, then a bounded number of
	 * rounds walking toward our own ID from whatever was learned. Stops early when the routing table
	 * is still empty. A seed that is not contactable, such as a host name that didn't resolve, is
	 * skipped.
	 */
	void bootstrap(List<InetSocketAddress> seeds)
	{
		fireAndHarvest(seeds.stream().filter(CampfyreDht::isContactable).map(seed -> findNode(seed, this.nodeId)).toList());
		for (int round = 0; round < BOOTSTRAP_ROUNDS; round++)
		{
			List<DhtNode> candidates = closest(this.nodeId, TRAVERSAL_FANOUT);
			if (candidates.isEmpty()) break;
			fireAndHarvest(candidates.stream().map(n -> findNode(n.address, this.nodeId)).toList());
		}
	}

	/**
	 * Seeds the table with previously remembered addresses whose node IDs are not known in this
	 * process; they get an all-zero placeholder ID and a zero last-seen time. Addresses that are not
	 * contactable are skipped.
	 */
	void seedRoutingTable(List<InetSocketAddress> remembered)
	{
		// A zero last-seen time makes these entries the first evicted by rememberNode once the
		// table is full.
		byte[] unknownId = new byte[20];
		for (InetSocketAddress address : remembered)
		{
			if (!isContactable(address)) continue;
			// putIfAbsent keeps an entry already learned from a live reply.
			this.routingTable.putIfAbsent(nodeKey(address), new DhtNode(unknownId, address, 0L));
		}
	}

	/** Contacts that have been heard from in this process, most recent first. */
	List<InetSocketAddress> knownNodeAddresses(int limit)
	{
		// Entries with lastSeenMs 0 are left out. These are seeded placeholders and nodes learned
		// only from compact lists, which have not replied in this process.
		return this.routingTable.values().stream()
			.filter(n -> n.lastSeenMs > 0)
			.sorted((a, b) -> Long.compare(b.lastSeenMs, a.lastSeenMs))
			.limit(limit)
			.map(n -> n.address)
			.toList();
	}

	/** Fires a batch of queries and merges discovered nodes as they arrive. Bounded by one deadline. */
	private void fireAndHarvest(List<CompletableFuture<Map<String, Object>>> futures)
	{
		java.util.concurrent.atomic.AtomicInteger answered = new java.util.concurrent.atomic.AtomicInteger();
		List<CompletableFuture<Void>> guarded = futures.stream()
			.map(f -> f.thenAccept(r ->
			{
				answered.incrementAndGet();
				harvestNodesField(r);
			}).exceptionally(e -> null))
			.toList();
		// The round deadline is QUERY_TIMEOUT_MS plus 1000, 6000 ms in all, so the maintenance
		// loop has time to fail every query before the round gives up.
		awaitRound(guarded, answered, System.currentTimeMillis() + QUERY_TIMEOUT_MS + 1000);
	}

	/**
	 * Waits for a round of queries. Once at least one reply has come back, slower nodes are only
	 * waited on until SLOW_QUERY_MS after the round started. While nothing has answered at all, the
	 * round runs until the hard deadline, which caps both cases.
	 */
	private static void awaitRound(List<CompletableFuture<Void>> round, java.util.concurrent.atomic.AtomicInteger answered, long hardDeadlineMs)
	{
		CompletableFuture<Void> all = CompletableFuture.allOf(
			round.toArray(new CompletableFuture[0]));
		long slowAt = System.currentTimeMillis() + SLOW_QUERY_MS;
		while (true)
		{
			long now = System.currentTimeMillis();
			if (all.isDone() || now >= hardDeadlineMs) return;
			if (now >= slowAt && answered.get() > 0) return;
			// Before any answer, only the hard deadline matters. After the first answer, the
			// earlier of slowAt and the deadline is used.
			long nextCheck = answered.get() > 0 ? Math.min(slowAt, hardDeadlineMs) : hardDeadlineMs;
			try
			{
				// Waits in slices of at most 50 ms so the answered count is rechecked often. The
				// minimum of 1 keeps the timeout positive.
				all.get(Math.max(1, Math.min(50, nextCheck - now)), TimeUnit.MILLISECONDS);
			}
			catch (java.util.concurrent.TimeoutException ignored) {}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
			catch (Exception ignored) { return; }
		}
	}

	private void harvestNodesField(Map<String, Object> r)
	{
		Object nodesField = r.get("nodes");
		if (nodesField == null) return;
		// Nodes learned from a reply go in with lastSeenMs 0 and never overwrite an existing
		// entry. They become seen only once they answer themselves. A full table takes no more.
		for (DhtNode discovered : parseCompactNodes(Bencode.asBytes(nodesField, "nodes")))
		{
			if (this.routingTable.size() >= ROUTING_TABLE_CAPACITY) break;
			this.routingTable.putIfAbsent(nodeKey(discovered.address), discovered);
		}
	}

	/**
	 * Result of a get_peers lookup: candidate peer addresses, the tokens by responder, and the
	 * closest responders with their tokens, so the caller can follow up with announce_peer without
	 * issuing a second lookup.
	 */
	@Environment(EnvType.CLIENT)
	record PeerLookupResult(List<InetSocketAddress> peers, Map<String, byte[]> tokensByNodeKey, List<TokenNode> closestWithTokens) {}

	/** Iterative get_peers walk. Returns the union of discovered peers and tokens for announce. */
	PeerLookupResult lookupPeers(byte[] infohash, Duration timeout)
	{
		List<InetSocketAddress> foundPeers = new CopyOnWriteArrayList<>();
		Map<String, byte[]> tokens = new ConcurrentHashMap<>();
		Map<String, TokenNode> tokenNodes = new ConcurrentHashMap<>();
		iterativeTraversal(infohash, timeout,
			node -> getPeers(node.address, infohash),
			(node, r) ->
			{
				Object token = r.get("token");
				if (token instanceof byte[] tokenBytes)
				{
					tokens.put(nodeKey(node.address), tokenBytes);
					tokenNodes.put(nodeKey(node.address), new TokenNode(node.address, idOf(node, r), tokenBytes));
				}
				Object values = r.get("values");
				if (values != null) foundPeers.addAll(parseCompactPeers(Bencode.asList(values, "values")));
			});
		// Duplicates from several responders are removed, and the order of first discovery is
		// kept.
		return new PeerLookupResult(new ArrayList<>(new LinkedHashSet<>(foundPeers)), tokens,
			closestK(tokenNodes.values(), infohash));
	}

	@Environment(EnvType.CLIENT)
	record TokenNode(InetSocketAddress address, byte[] id, byte[] token) {}

	private static byte[] idOf(DhtNode node, Map<String, Object> response)
	{
		// The replying node's 20-byte id, falling back to the id already known for the node.
		Object id = response.get("id");
		return id instanceof byte[] b && b.length == 20 ? b : node.id;
	}

	private static List<TokenNode> closestK(Collection<TokenNode> nodes, byte[] target)
	{
		List<TokenNode> sorted = new ArrayList<>(nodes);
		sorted.sort((a, b) -> compareDistance(a.id(), target, b.id()));
		// A copy of the sublist is returned so the result does not depend on the sorted working
		// list.
		return sorted.size() > K ? new ArrayList<>(sorted.subList(0, K)) : sorted;
	}

	/**
	 * The get_peers-then-announce_peer flow: find who is near the infohash, then announce to them
	 * with matching tokens. Returns the number of successful announces. Does not set implied_port.
	 */
	int announce(byte[] infohash, int port, Duration timeout)
	{
		return announce(infohash, port, false, timeout);
	}

	int announce(byte[] infohash, int port, boolean impliedPort, Duration timeout)
	{
		return announceTo(this.lookupPeers(infohash, timeout).closestWithTokens(), infohash, port, impliedPort);
	}

	/** Announces to DHT nodes whose tokens were already learned. Returns the number of successful announces. */
	int announceTo(List<TokenNode> nodes, byte[] infohash, int port, boolean impliedPort)
	{
		java.util.concurrent.atomic.AtomicInteger successCount = new java.util.concurrent.atomic.AtomicInteger();
		List<CompletableFuture<Void>> guarded = nodes.stream()
			.map(n -> this.announcePeer(n.address(), infohash, port, n.token(), impliedPort)
				.thenAccept(r -> successCount.incrementAndGet()).exceptionally(e -> null))
			.toList();
		try
		{
			// Individual failures were already turned into null by exceptionally. Only a slow
			// batch can land in the catch below, and it still returns the count so far.
			CompletableFuture.allOf(guarded.toArray(new CompletableFuture[0])).get(QUERY_TIMEOUT_MS + 1000, TimeUnit.MILLISECONDS);
		}
		catch (Exception ignored) {}
		return successCount.get();
	}

	/** Queries one known DHT node directly instead of walking the DHT; found peers are added to {@code peersOut}. */
	CompletableFuture<TokenNode> askForPeers(InetSocketAddress node, byte[] infohash, List<InetSocketAddress> peersOut)
	{
		return this.getPeers(node, infohash).thenApply(r ->
		{
			Object values = r.get("values");
			if (values != null) peersOut.addAll(parseCompactPeers(Bencode.asList(values, "values")));
			Object token = r.get("token");
			Object id = r.get("id");
			// With no valid id in the reply, the id is a 20-byte placeholder. A token that is not
			// a byte string becomes null.
			return new TokenNode(node, id instanceof byte[] b && b.length == 20 ? b : new byte[20],
				token instanceof byte[] t ? t : null);
		});
	}

	// --- BEP 44 mutable items: get ---

	/** BEP44 get: walk toward sha1(pubkey||salt) and return the highest-sequence item that verifies. */
	Optional<MutableItem> getMutable(byte[] pubKeyRaw32, byte[] salt, Duration timeout)
	{
		return Optional.ofNullable(getMutableInternal(pubKeyRaw32, salt, timeout, Long.MAX_VALUE).best());
	}

	Optional<MutableItem> getMutable(byte[] pubKeyRaw32, byte[] salt, Duration timeout, long goodEnoughSeq)
	{
		return Optional.ofNullable(getMutableInternal(pubKeyRaw32, salt, timeout, goodEnoughSeq).best());
	}

	// --- BEP 44 mutable items: put ---

	/**
	 * BEP44 put: read current state and tokens, then write the given sequence to the closest nodes
	 * that supplied a token. Returns the number of nodes that accepted the write.
	 * @throws IllegalArgumentException if {@code value} exceeds 1000 bytes (BEP 44 limit)
	 */
	int putMutable(PublicKey publicKey, PrivateKey privateKey, byte[] salt, byte[] value, long seq, Duration timeout) throws GeneralSecurityException
	{
		if (value.length > MAX_MUTABLE_VALUE_BYTES)
			throw new IllegalArgumentException("BEP44 value must be <= " + MAX_MUTABLE_VALUE_BYTES + " bytes");

		byte[] pubRaw = CampfyreCrypto.rawEd25519PublicKey(publicKey);
		// Look up the current state first: we need a write token from the nodes the target maps to
		GetTraversalResult existing = getMutableInternal(pubRaw, salt, timeout, Long.MAX_VALUE);
		if (existing.closestWithTokens().isEmpty())
		{
			System.out.println("[Campfyre] DHT put: no nodes responded with a token - nothing to write to.");
			return 0;
		}
		// Signed once. The same signature goes to every node because the signed bytes do not
		// depend on the node.
		byte[] preimage = bep44SignaturePreimage(salt, seq, value);
		byte[] signature = CampfyreCrypto.sign(privateKey, preimage);

		java.util.concurrent.atomic.AtomicInteger successCount = new java.util.concurrent.atomic.AtomicInteger();
		List<CompletableFuture<Void>> guarded = new ArrayList<>();
		for (TokenNode target : existing.closestWithTokens())
		{
			InetSocketAddress addr = target.address();
			Map<String, Object> args = new LinkedHashMap<>();
			args.put("id", this.nodeId);
			args.put("token", target.token());
			args.put("k", pubRaw);
			args.put("v", value);
			args.put("seq", seq);
			args.put("sig", signature);
			// The salt key is omitted when empty, matching the signature preimage, so nodes verify
			// the same bytes we signed.
			if (salt != null && salt.length > 0) args.put("salt", salt);
			guarded.add(query(addr, "put", args).thenAccept(r -> successCount.incrementAndGet()).exceptionally(err ->
			{
				System.out.println("[Campfyre] DHT put to " + addr + " rejected: " + err.getMessage());
				return null;
			}));
		}
		try
		{
			CompletableFuture.allOf(guarded.toArray(new CompletableFuture[0])).get(QUERY_TIMEOUT_MS + 1000, TimeUnit.MILLISECONDS);
		}
		catch (Exception ignored) {}
		return successCount.get();
	}

	/** target = sha1(pubkey || salt), salt omitted when null (BEP44). */
	static byte[] mutableTarget(byte[] rawPubKey32, byte[] salt)
	{
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(rawPubKey32);
			if (salt != null) sha1.update(salt);
			return sha1.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-1 unavailable", e);
		}
	}

	@Environment(EnvType.CLIENT)
	private record GetTraversalResult(MutableItem best, List<TokenNode> closestWithTokens) {}

	// --- Iterative traversal ---

	@Environment(EnvType.CLIENT)
	private interface NodeQueryFn
	{
		CompletableFuture<Map<String, Object>> ask(DhtNode node);
	}

	private GetTraversalResult getMutableInternal(byte[] pubKeyRaw32, byte[] salt, Duration timeout, long goodEnoughSeq)
	{
		byte[] target20 = mutableTarget(pubKeyRaw32, salt);
		Map<String, TokenNode> tokens = new ConcurrentHashMap<>();
		java.util.concurrent.atomic.AtomicReference<MutableItem> best = new java.util.concurrent.atomic.AtomicReference<>();
		iterativeTraversal(target20, timeout, () ->
		{
			MutableItem found = best.get();
			// With goodEnoughSeq = Long.MAX_VALUE, this never returns true, so the walk runs until
			// it finishes or reaches the deadline.
			return found != null && found.seq() >= goodEnoughSeq;
		}, node ->
		{
			Map<String, Object> args = new LinkedHashMap<>();
			args.put("id", this.nodeId);
			args.put("target", target20);
			return query(node.address, "get", args);
		}, (node, r) ->
		{
			Object token = r.get("token");
			if (token instanceof byte[] tb) tokens.put(nodeKey(node.address), new TokenNode(node.address, idOf(node, r), tb));
			if (!r.containsKey("v")) return;
			try
			{
				byte[] v = Bencode.asBytes(r.get("v"), "v");
				// A missing seq is read as 0, the same default respondPut uses, so signatures are
				// checked over the same preimage.
				long seq = r.containsKey("seq") ? Bencode.asLong(r.get("seq"), "seq") : 0L;
				// A reply that omits k is taken to be for the requested key. If k is present, it
				// must equal the requested key exactly.
				byte[] k = r.containsKey("k") ? Bencode.asBytes(r.get("k"), "k") : pubKeyRaw32;
				byte[] sig = Bencode.asBytes(r.get("sig"), "sig");
				// k must be the same public key we asked for.
				if (!Arrays.equals(k, pubKeyRaw32)) return;
				if (!verifyMutableSignature(pubKeyRaw32, salt, seq, v, sig)) return;
				// The highest sequence number wins. On a tie, the item seen first is kept.
				best.updateAndGet(current -> current == null || seq > current.seq()
					? new MutableItem(v, seq, k, sig) : current);
			}
			catch (Throwable ignored) { }
		});
		return new GetTraversalResult(best.get(), closestK(tokens.values(), target20));
	}

	/**
	 * Shared, deadline-bounded parallel lookup loop. Each round queries not-yet-asked plausible nodes
	 * nearest the target and stops once the K closest plausible nodes have answered, nothing is left
	 * to ask or wait for, or the deadline passes. A reply whose id fails {@link #plausible} is marked
	 * failed and its results are ignored.
	 */
	private void iterativeTraversal(byte[] target, Duration timeout, NodeQueryFn queryFn,
		java.util.function.BiConsumer<DhtNode, Map<String, Object>> onResult)
	{
		iterativeTraversal(target, timeout, () -> false, queryFn, onResult);
	}

	/** Returns as soon as {@code satisfied} reports true, checked after each round. */
	private void iterativeTraversal(byte[] target, Duration timeout, BooleanSupplier satisfied, NodeQueryFn queryFn,
		java.util.function.BiConsumer<DhtNode, Map<String, Object>> onResult)
	{
		long deadline = System.currentTimeMillis() + timeout.toMillis();
		Map<String, DhtNode> shortlist = new ConcurrentHashMap<>();
		// The walk starts from the TRAVERSAL_FANOUT closest known nodes. With an empty routing
		// table, it ends on the first pass.
		for (DhtNode n : this.closest(target, TRAVERSAL_FANOUT)) shortlist.put(nodeKey(n.address), n);
		Map<String, Long> askedAt = new ConcurrentHashMap<>();
		Set<String> answered = ConcurrentHashMap.newKeySet();
		Set<String> failed = ConcurrentHashMap.newKeySet();
		Object changed = new Object();
		while (System.currentTimeMillis() < deadline && !Thread.currentThread().isInterrupted())
		{
			List<DhtNode> sorted = new ArrayList<>(shortlist.values());
			sorted.sort((a, b) -> compareDistance(a.id, target, b.id));
			long now = System.currentTimeMillis();
			List<DhtNode> round = new ArrayList<>();
			int done = 0;
			boolean waiting = false;
			for (DhtNode n : sorted)
			{
				// Counting stops at K answered nodes among the closest plausible ones. Once the K
				// nearest have answered, nodes further out are neither asked nor waited on.
				if (done >= K) break;
				// Implausible nodes are skipped without being counted, so a cluster of fake ids
				// near the target cannot fill the K closest slots.
				if (!plausible(n.id, n.address, target)) continue;
				String key = nodeKey(n.address);
				if (answered.contains(key)) { done++; continue; }
				if (!askedAt.containsKey(key))
				{
					if (round.size() < TRAVERSAL_FANOUT) round.add(n);
					continue;
				}
				// A node asked less than SLOW_QUERY_MS ago and not yet failed keeps the walk
				// alive. After 1500 ms it no longer holds up termination, though its reply is
				// still used if it arrives while the walk runs.
				if (!failed.contains(key) && now - askedAt.get(key) < SLOW_QUERY_MS) waiting = true;
			}
			// The walk ends when no unasked plausible node is left and no recent query is
			// outstanding, even if the deadline has not passed.
			if (round.isEmpty() && !waiting) return;
			for (DhtNode node : round)
			{
				String key = nodeKey(node.address);
				askedAt.put(key, now);
				queryFn.ask(node).whenComplete((r, err) ->
				{
					if (err != null || r == null)
						failed.add(key);
					else
					{
						try
						{
							Object idField = r.get("id");
							if (idField instanceof byte[] rid && rid.length == 20)
							{
								// The placeholder or discovered entry is replaced with the id the
								// node itself reported. That id is then checked against the target
								// before any of its results are used.
								shortlist.put(key, new DhtNode(rid, node.address, System.currentTimeMillis()));
								if (!plausible(rid, node.address, target))
								{
									// An id that is implausible for its address is not allowed to influence the walk.
									failed.add(key);
									return;
								}
							}
							onResult.accept(node, r);
							Object nodesField = r.get("nodes");
							if (nodesField != null)
								for (DhtNode discovered : parseCompactNodes(Bencode.asBytes(nodesField, "nodes")))
									shortlist.putIfAbsent(nodeKey(discovered.address), discovered);
							answered.add(key);
						}
						catch (Throwable ignored) { failed.add(key); }
					}
					// Every completion, whether success, failure or implausible id, must notify.
					// Otherwise the traversal loop would only see new results on its 100 ms poll.
					synchronized (changed)
					{
						changed.notifyAll();
					}
				});
			}
			// Checked before waiting as well as after, so a walk that is already satisfied returns
			// without another wait.
			if (satisfied.getAsBoolean()) return;
			synchronized (changed)
			{
				try
				{
					// Math.max(1, ...) matters because wait(0) would block with no timeout. Each
					// pass waits at most 100 ms, or less near the deadline. A completing query
					// wakes it early through notifyAll.
					changed.wait(Math.max(1, Math.min(100, deadline - System.currentTimeMillis())));
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
			if (satisfied.getAsBoolean()) return;
		}
	}

	private void fireAndAwait(List<CompletableFuture<Map<String, Object>>> futures)
	{
		List<CompletableFuture<Map<String, Object>>> guarded =
			futures.stream().map(f -> f.exceptionally(e -> null)).toList();
		try
		{
			CompletableFuture.allOf(guarded.toArray(new CompletableFuture[0]))
				.get(QUERY_TIMEOUT_MS + 1000, TimeUnit.MILLISECONDS);
		}
		catch (Exception ignored) { }
	}

	// --- BEP 44 codec / verification ---

	/** BEP44 signature preimage: bencoded {salt?, seq, v} - dict keys sorted, v always present. */
	private static byte[] bep44SignaturePreimage(byte[] salt, long seq, byte[] v)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An empty salt is treated like no salt here and in putMutable. In mutableTarget, an empty
		// salt adds nothing to the hash, so all three agree.
		if (salt != null && salt.length > 0)
		{
			out.writeBytes("4:salt".getBytes(StandardCharsets.US_ASCII));
			out.writeBytes(Bencode.encode(salt));
		}
		// The keys are written in sorted order, salt then seq then v, without the outer d...e. For
		// seq 5 this writes "3:seqi5e1:v" followed by the bencoded value.
		out.writeBytes("3:seqi".getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(Long.toString(seq).getBytes(StandardCharsets.US_ASCII));
		out.write('e');
		out.writeBytes("1:v".getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(Bencode.encode(v));
		return out.toByteArray();
	}

	private static boolean verifyMutableSignature(byte[] pubKeyRaw32, byte[] salt, long seq, byte[] v, byte[] sig)
	{
		try
		{
			PublicKey pub = CampfyreCrypto.ed25519PublicKeyFromRaw(pubKeyRaw32);
			byte[] preimage = bep44SignaturePreimage(salt, seq, v);
			return CampfyreCrypto.verify(pub, preimage, sig);
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
	}



	// --- KRPC plumbing ---

	private CompletableFuture<Map<String, Object>> query(InetSocketAddress target, String queryName, Map<String, Object> args)
	{
		int txId;
		byte[] encoded;
		PendingQuery pq;
		do
		{
			// Transaction ids are 32 random bits sent as exactly 4 bytes. completeTransaction
			// rejects any other length, so only replies to our own queries can match.
			txId = this.random.nextInt();
			Map<String, Object> msg = new LinkedHashMap<>();
			msg.put("t", transactionIdBytes(txId));
			msg.put("y", "q");
			msg.put("q", queryName);
			msg.put("a", args);
			// BEP 43 read-only flag: asks other nodes not to add us to their routing tables.
			if (this.readOnly) msg.put("ro", 1L);
			encoded = Bencode.encode(msg);
			pq = new PendingQuery(target, encoded);
		}
		while (this.pending.putIfAbsent(txId, pq) != null);
		this.sendRaw(encoded, target);
		return pq.future;
	}

	private void sendRaw(byte[] encoded, InetSocketAddress target)
	{
		try
		{
			this.sender.send(encoded, target);
		}
		catch (IOException e)
		{
			System.out.println("[Campfyre] DHT send to " + target + " failed: " + e.getMessage());
		}
	}

	/** Cheap and decode-free: each iteration is only a datagram copy plus a queue offer. */
	private void runReceiveLoop()
	{
		byte[] buf = new byte[RECEIVE_BUFFER_BYTES];
		while (this.running)
		{
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try
			{
				// close() closes the socket, which unblocks this call with an exception. With
				// running false, it is not logged and the loop exits.
				this.socket.receive(packet);
			}
			catch (IOException e)
			{
				if (this.running) System.out.println("[Campfyre] DHT receive error: " + e.getMessage());
				continue;
			}
			// The shared buffer is reused for the next receive, which is why onDatagram copies the
			// bytes first.
			this.onDatagram(packet.getData(), packet.getOffset(), packet.getLength(), (InetSocketAddress) packet.getSocketAddress());
		}
	}

	/**
	 * Decodes and dispatches queued datagrams one at a time, so incoming writes and query-answer
	 * bookkeeping stay serialized here. A packet that fails to decode or dispatch is logged
	 * (rate-limited) and dropped without stopping the loop.
	 */
	private void runWorkLoop()
	{
		while (this.running)
		{
			Inbound in;
			// The timed poll lets the loop notice running going false within one tick, even when
			// no packets arrive.
			try
			{
				in = this.inbound.poll(MAINTENANCE_TICK_MS, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
			if (in == null) continue;
			try
			{
				Object decoded = Bencode.decode(in.data());
				// Any decode or type failure throws and is caught below, so one bad packet cannot
				// stop the loop.
				handleIncoming(Bencode.asMap(decoded, "top-level message"), in.from());
			}
			catch (Throwable t)
			{
				// This is untrusted UDP input; keep only a rate-limited diagnostic trail.
				// String.valueOf turns a null exception message into "null" instead of failing
				// inside the handler.
				noteMalformedPacket(in.from(), String.valueOf(t.getMessage()));
			}
		}
	}

	private void runMaintenanceLoop()
	{
		while (this.running)
		{
			try
			{
				Thread.sleep(MAINTENANCE_TICK_MS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
			// Retries and timeouts are time-driven: callers block on these futures under their own
			// deadlines, so a lost datagram must still resolve without any further traffic.
			long now = System.currentTimeMillis();
			// Iterating the concurrent key set tolerates entries removed by replies during the
			// scan. A null from get means the query already completed.
			for (Integer txId : this.pending.keySet())
			{
				PendingQuery pq = this.pending.get(txId);
				if (pq == null) continue;
				// With a 500 ms tick, a lost query is resent once at about 2000-2500 ms and fails
				// with DhtTimeoutException at about 5000-5500 ms after the original send.
				long age = now - pq.sentAtMs;
				if (age > QUERY_TIMEOUT_MS)
				{
					if (this.pending.remove(txId, pq))
						pq.future.completeExceptionally(new DhtTimeoutException("DHT query to " + pq.target + " timed out"));
				}
				else if (age > QUERY_RETRY_MS && pq.attempts == 0)
				{
					// attempts is set before resending, so each query gets at most one retransmit.
					// The same encoded bytes, and so the same transaction id, are reused. sentAtMs
					// is not reset, so the timeout still counts from the first send.
					pq.attempts = 1;
					this.sendRaw(pq.encodedMessage, pq.target);
				}
			}
		}
	}

	private void handleIncoming(Map<String, Object> msg, InetSocketAddress from)
	{
		String y = Bencode.asUtf8String(msg.get("y"), "y");
		switch (y)
		{
			case "r" -> completeTransaction(Bencode.asBytes(msg.get("t"), "t"), from, Bencode.asMap(msg.get("r"), "r"), null);
			case "e" ->
			{
				byte[] txId = Bencode.asBytes(msg.get("t"), "t");
				List<Object> errList = Bencode.asList(msg.get("e"), "e");
				// KRPC errors are a list of [code, message]. Only the message is kept; when it is
				// absent, a generic text is used.
				String errMsg = errList.size() > 1
					? Bencode.asUtf8String(errList.get(1), "e[1]")
					: "unknown DHT error";
				completeTransaction(txId, from, null, new DhtErrorException(errMsg));
			}
			case "q" ->
			{
				// A read-only client sends neither a reply nor an error to queries.
				if (!this.readOnly) this.handleQuery(Bencode.asBytes(msg.get("t"), "t"), msg, from);
			}
			default ->
			{
				// Unknown message types are ignored.
			}
		}
	}

	/**
	 * Completes a pending transaction with a reply or error. Only a 4-byte transaction id that
	 * matches an in-flight query and arrives from that query's target address is accepted; a valid
	 * replying id is then remembered in the routing table.
	 */
	private void completeTransaction(byte[] txIdBytes, InetSocketAddress from, Map<String, Object> result, RuntimeException error)
	{
		// Ids of any other length cannot be ours, because every query we send uses exactly 4
		// bytes.
		if (txIdBytes.length != 4) return;
		int id = transactionIdToInt(txIdBytes);
		PendingQuery pq = this.pending.get(id);
		if (pq == null) return;
		// A reply with a matching transaction id but from a different address is ignored, and the
		// query stays pending until a real reply or its timeout. The sender must answer from
		// exactly the ip:port we queried.
		if (!pq.target.equals(from)) return;
		// Only the thread that wins this remove completes the future, so a reply racing the
		// maintenance timeout can never complete it twice. lastAnswerAtMs is set only after
		// winning, so late duplicates and stray replies do not count as answers.
		if (!this.pending.remove(id, pq)) return;
		this.lastAnswerAtMs = System.currentTimeMillis();
		if (result != null)
		{
			Object idField = result.get("id");
			// The node is stored under the address we queried, which was already checked to equal
			// the reply's source.
			if (idField instanceof byte[] rid && rid.length == 20) rememberNode(rid, pq.target);
			pq.future.complete(result);
		}
		else
		{
			pq.future.completeExceptionally(error);
		}
	}

	// --- Serving side: answering other nodes' queries ---

	/**
	 * A KRPC-level query error to send back to the querier as an "e" reply, carrying its specific
	 * error code. See handleQuery for which code goes with which.
	 */
	@Environment(EnvType.CLIENT)
	private static final class DhtQueryException extends RuntimeException
	{
		final int code;

		DhtQueryException(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	private void handleQuery(byte[] txId, Map<String, Object> msg, InetSocketAddress from)
	{
		try
		{
			String q = Bencode.asUtf8String(msg.get("q"), "q");
			Map<String, Object> a = Bencode.asMap(msg.get("a"), "a");
			Object ridObj = a.get("id");
			// A querier flagged read-only ("ro") is not added to the routing table.
			boolean asksReadOnly = msg.get("ro") instanceof Long ro && ro != 0;
			// Only queriers with a 20-byte id and no ro flag are added to the routing table.
			if (!asksReadOnly && ridObj instanceof byte[] rid && rid.length == 20) rememberNode(rid, from);
			// Unsupported methods get 204 rather than the generic 203 used for malformed requests.
			Map<String, Object> r = switch (q)
			{
				case "ping" -> Map.of("id", this.nodeId);
				case "find_node" -> this.respondFindNode(a);
				case "get_peers" -> this.respondGetPeers(a, from);
				case "announce_peer" -> this.respondAnnouncePeer(a, from);
				case "get" -> this.respondGet(a, from);
				case "put" -> this.respondPut(a, from);
				// A method name we do not serve gets 204. Missing or ill-typed fields fall through
				// to the generic 203 below.
				default -> throw new DhtQueryException(204, "Method Unknown");
			};
			this.sendReply(txId, from, r);
		}
		catch (DhtQueryException e)
		{
			sendError(txId, from, e.code, e.getMessage());
		}
		catch (Throwable t)
		{
			// Any missing or ill-typed field is reported as a generic protocol error.
			sendError(txId, from, 203, "Protocol Error");
		}
	}

	private Map<String, Object> respondFindNode(Map<String, Object> a)
	{
		byte[] target = Bencode.asBytes(a.get("target"), "target");
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("id", this.nodeId);
		r.put("nodes", encodeCompactNodes(this.closest(target, K)));
		return r;
	}

	private Map<String, Object> respondGetPeers(Map<String, Object> a, InetSocketAddress from)
	{
		byte[] infohash = Bencode.asBytes(a.get("info_hash"), "info_hash");
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("id", this.nodeId);
		r.put("token", this.issueToken(from));
		List<StoredPeer> stored = this.peerStore.get(hex(infohash));
		long now = System.currentTimeMillis();
		// Expired peers are filtered on read because they stay in the list until the next
		// storePeer for this infohash.
		List<Object> values = stored == null ? List.of() : stored.stream()
			.filter(sp -> now - sp.storedAtMs <= PEER_ANNOUNCE_TTL_MS)
			.<Object>map(sp -> compactAddress(sp.address)).toList();
		// Returns either stored peers or closer nodes, never both. The token is sent either way so
		// the querier can announce.
		if (!values.isEmpty())
			r.put("values", values);
		else
			r.put("nodes", encodeCompactNodes(this.closest(infohash, K)));
		return r;
	}

	private Map<String, Object> respondAnnouncePeer(Map<String, Object> a, InetSocketAddress from)
	{
		byte[] token = Bencode.asBytes(a.get("token"), "token");
		// The token is checked before anything is parsed or stored, so writes without a token from
		// us cost no storage.
		if (!this.isValidToken(token, from)) throw new DhtQueryException(203, "Bad token");
		byte[] infohash = Bencode.asBytes(a.get("info_hash"), "info_hash");
		long impliedPort = a.containsKey("implied_port") ? Bencode.asLong(a.get("implied_port"), "implied_port") : 0L;
		// implied_port substitutes the packet's source port for the port in the request.
		int port = impliedPort != 0L ? from.getPort() : (int) Bencode.asLong(a.get("port"), "port");
		// The stored address always uses the packet's source IP. Only the port can come from the
		// request.
		this.storePeer(infohash, new InetSocketAddress(from.getAddress(), port));
		return Map.of("id", this.nodeId);
	}

	private Map<String, Object> respondGet(Map<String, Object> a, InetSocketAddress from)
	{
		byte[] target = Bencode.asBytes(a.get("target"), "target");
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("id", this.nodeId);
		// Token alongside the item so that a searcher who found the record can immediately put.
		r.put("token", this.issueToken(from));
		StoredItem item = this.itemStore.get(hex(target));
		if (item != null)
		{
			r.put("v", item.v);
			r.put("seq", item.seq);
			r.put("k", item.k);
			r.put("sig", item.sig);
		}
		else
		{
			r.put("nodes", encodeCompactNodes(this.closest(target, K)));
		}
		return r;
	}

	private Map<String, Object> respondPut(Map<String, Object> a, InetSocketAddress from)
	{
		// Reject any write whose token was not issued by this node to the sending address.
		byte[] token = Bencode.asBytes(a.get("token"), "token");
		if (!this.isValidToken(token, from)) throw new DhtQueryException(203, "Bad token");
		byte[] v = Bencode.asBytes(a.get("v"), "v");
		// The same 1000-byte limit as for our own puts, enforced for incoming writes.
		if (v.length > MAX_MUTABLE_VALUE_BYTES) throw new DhtQueryException(205, "Value too big");
		long seq = a.containsKey("seq") ? Bencode.asLong(a.get("seq"), "seq") : 0L;
		byte[] k = Bencode.asBytes(a.get("k"), "k");
		byte[] sig = Bencode.asBytes(a.get("sig"), "sig");
		byte[] salt = a.containsKey("salt") ? Bencode.asBytes(a.get("salt"), "salt") : null;
		// The signature is checked against the k and salt from the request, and the storage key is
		// derived from the same k and salt. A valid put can only write under its own key's target.
		if (!verifyMutableSignature(k, salt, seq, v, sig)) throw new DhtQueryException(206, "Invalid signature");
		String key = hex(mutableTarget(k, salt));
		StoredItem existing = this.itemStore.get(key);
		// An equal sequence number is accepted and overwrites the stored item. Only a strictly
		// lower one is refused with 302.
		if (existing != null && seq < existing.seq) throw new DhtQueryException(302, "Lower sequence number than current");
		// Eviction only happens for a new target. Updating an existing item never pushes another
		// one out.
		if (existing == null && this.itemStore.size() >= MAX_STORED_ITEMS) evictOneKey(this.itemStore);
		this.itemStore.put(key, new StoredItem(v, seq, k, sig));
		return Map.of("id", this.nodeId);
	}

	private void storePeer(byte[] infohash, InetSocketAddress address)
	{
		String key = hex(infohash);
		List<StoredPeer> list = this.peerStore.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
		long now = System.currentTimeMillis();
		// An address that announces again replaces its old entry, which refreshes its storage
		// time. Expired entries are pruned only here, when the infohash is written again.
		list.removeIf(sp -> sp.address.equals(address) || now - sp.storedAtMs > PEER_ANNOUNCE_TTL_MS);
		// At 100 live peers, new addresses are dropped, not swapped in. A peer already listed can
		// always re-announce, because its old entry was removed first.
		if (list.size() < MAX_PEERS_PER_INFOHASH) list.add(new StoredPeer(address, System.currentTimeMillis()));
		// The count is checked after computeIfAbsent may have added a key, keeping the map near
		// MAX_STORED_INFOHASHES.
		if (this.peerStore.size() > MAX_STORED_INFOHASHES) evictOneKey(this.peerStore);
	}

	/** Removes the map's current first iteration entry; adequate bounded-memory eviction
	 *  for two small maps, with no need for LRU bookkeeping. */
	private static <V> void evictOneKey(Map<String, V> map)
	{
		// Removes whichever key iteration yields first. ConcurrentHashMap does not define that
		// order, so this is not oldest-first.
		java.util.Iterator<String> it = map.keySet().iterator();
		if (it.hasNext())
		{
			it.next();
			it.remove();
		}
	}

	private byte[] issueToken(InetSocketAddress from)
	{
		rotateTokenSecretIfDue();
		return computeToken(this.tokenSecretCurrent, from);
	}

	private boolean isValidToken(byte[] token, InetSocketAddress from)
	{
		rotateTokenSecretIfDue();
		// The current secret or the previous one is accepted, so a token stays valid through one
		// rotation after it is issued. Rotation is lazy, happening only on token use, so that is
		// at least five minutes.
		return Arrays.equals(token, computeToken(this.tokenSecretCurrent, from))
			|| Arrays.equals(token, computeToken(this.tokenSecretPrevious, from));
	}

	private static byte[] computeToken(byte[] secret, InetSocketAddress from)
	{
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(secret);
			// The token depends only on the IP address bytes, not the port, so a querier that
			// changes source port keeps a valid token.
			sha1.update(from.getAddress().getAddress());
			return sha1.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-1 unavailable", e);
		}
	}

	/**
	 * synchronized so two threads cannot both rotate at once, which would push the still-valid
	 * previous secret out.
	 */
	private synchronized void rotateTokenSecretIfDue()
	{
		if (System.currentTimeMillis() - this.tokenSecretRotatedAtMs > TOKEN_ROTATE_MS)
		{
			this.tokenSecretPrevious = this.tokenSecretCurrent;
			this.tokenSecretCurrent = randomBytes(20);
			this.tokenSecretRotatedAtMs = System.currentTimeMillis();
		}
	}

	private void sendReply(byte[] txId, InetSocketAddress to, Map<String, Object> r)
	{
		Map<String, Object> msg = new LinkedHashMap<>();
		msg.put("t", txId);
		msg.put("y", "r");
		msg.put("r", r);
		this.sendRaw(Bencode.encode(msg), to);
	}

	private void sendError(byte[] txId, InetSocketAddress to, int code, String message)
	{
		Map<String, Object> msg = new LinkedHashMap<>();
		msg.put("t", txId);
		msg.put("y", "e");
		msg.put("e", List.of((long) code, message));
		this.sendRaw(Bencode.encode(msg), to);
	}

	// --- Routing table ---

	/** A 20-byte node ID plus the IP:port it was last seen at. */
	@Environment(EnvType.CLIENT)
	static final class DhtNode
	{
		final byte[] id;
		final InetSocketAddress address;
		volatile long lastSeenMs;

		DhtNode(byte[] id, InetSocketAddress address, long lastSeenMs)
		{
			this.id = id;
			this.address = address;
			this.lastSeenMs = lastSeenMs;
		}
	}

	/**
	 * At most one malformed-packet line per sender per this interval, so a storm from one peer
	 * cannot flood the log. Suppressed packets are counted and reported with the next logged line.
	 */
	private static final long MALFORMED_LOG_INTERVAL_MS = 30_000;

	private final java.util.concurrent.atomic.AtomicInteger malformedSuppressed = new java.util.concurrent.atomic.AtomicInteger();

	private void noteMalformedPacket(java.net.SocketAddress from, String reason)
	{
		String source = String.valueOf(from);
		long now = System.currentTimeMillis();
		// Only the most recent logging source is tracked; a different sender always gets logged.
		boolean sameSource = source.equals(this.lastMalformedSource);
		// A repeat from the same source within 30 seconds is only counted. Its count is added to
		// the next line that is logged.
		if (sameSource && now - this.lastMalformedLoggedMs < MALFORMED_LOG_INTERVAL_MS)
		{
			this.malformedSuppressed.incrementAndGet();
			return;
		}
		int hidden = this.malformedSuppressed.getAndSet(0);
		this.lastMalformedSource = source;
		this.lastMalformedLoggedMs = now;
		System.out.println("[Campfyre] DHT ignored a malformed packet from " + source + ": " + reason
			+ (hidden > 0 ? " (plus " + hidden + " more like it)" : ""));
	}
	private volatile String lastMalformedSource;
	private volatile long lastMalformedLoggedMs;

	/**
	 * Whether an endpoint is sane to put in the routing table / send BEP 5/44 queries to: it must be
	 * resolved, have a valid port, and not be the wildcard, a multicast or the broadcast address.
	 */
	static boolean isContactable(InetSocketAddress addr)
	{
		if (addr == null || addr.isUnresolved()) return false;
		if (addr.getPort() <= 0 || addr.getPort() > 0xFFFF) return false;
		InetAddress ip = addr.getAddress();
		if (ip == null) return false;
		if (ip.isAnyLocalAddress()) return false;
		if (ip.isMulticastAddress()) return false;
		// 255.255.255.255 is not flagged by isAnyLocalAddress or isMulticastAddress.
		if ("255.255.255.255".equals(ip.getHostAddress())) return false;
		return true;
	}

	/**
	 * Records a node as seen now. When the table exceeds its capacity, the least recently seen
	 * entry is evicted. The id is taken as the node's own claim; it is not verified here.
	 */
	private void rememberNode(byte[] id, InetSocketAddress addr)
	{
		if (!isContactable(addr)) return;
		// Keyed by ip:port, so a node that answers again replaces its old entry with a fresh time
		// and the id it now reports.
		this.routingTable.put(nodeKey(addr), new DhtNode(id, addr, System.currentTimeMillis()));
		// The eviction scan is linear, but the table is at most ROUTING_TABLE_CAPACITY + 1
		// entries.
		if (this.routingTable.size() > ROUTING_TABLE_CAPACITY)
		{
			// Evict the oldest entry: cheap and good enough for a small table.
			String oldestKey = null;
			long oldestTime = Long.MAX_VALUE;
			for (Map.Entry<String, DhtNode> e : this.routingTable.entrySet())
			{
				if (e.getValue().lastSeenMs < oldestTime)
				{
					oldestTime = e.getValue().lastSeenMs;
					oldestKey = e.getKey();
				}
			}
			if (oldestKey != null) this.routingTable.remove(oldestKey);
		}
	}

	/** Up to {@code count} known nodes closest to {@code target} by XOR distance. */
	List<DhtNode> closest(byte[] target, int count)
	{
		List<DhtNode> all = new ArrayList<>(this.routingTable.values());
		all.sort((a, b) -> compareDistance(a.id, target, b.id));
		// Returns a view of a list private to this call, so later routing-table changes do not
		// affect it.
		return all.size() > count ? all.subList(0, count) : all;
	}

	/** Length of the common prefix between two 20-byte ids, in bits. */
	static int sharedBits(byte[] a, byte[] b)
	{
		for (int i = 0; i < 20; i++)
		{
			int x = (a[i] ^ b[i]) & 0xFF;
			// For a byte with value x, numberOfLeadingZeros of the int is 24 plus the leading
			// zeros within the byte. For example, x = 0x10 in byte 0 gives 27 - 24 = 3 shared
			// bits.
			if (x != 0) return i * 8 + Integer.numberOfLeadingZeros(x) - 24;
		}
		return 160;
	}

	/**
	 * A node id sharing more than {@link #PLAUSIBLE_SHARED_BITS} leading bits with the target is only
	 * accepted when it is BEP 42 valid for the node's observed IPv4 address, so ids cannot simply be
	 * chosen to sit right next to a target.
	 */
	static boolean plausible(byte[] id, InetSocketAddress address, byte[] target)
	{
		return sharedBits(id, target) <= PLAUSIBLE_SHARED_BITS || bep42Valid(id, address);
	}

	/** BEP 42 node-id check for IPv4: the first 21 bits of the id must match the CRC32C of the masked
	 *  address combined with the 3-bit random value from the id's last byte. Non-IPv4 addresses fail. */
	static boolean bep42Valid(byte[] id, InetSocketAddress address)
	{
		if (id == null || id.length != 20 || address == null
			|| !(address.getAddress() instanceof Inet4Address v4)) return false;
		byte[] ip = v4.getAddress();
		int r = id[19] & 7;
		// ip[0] keeps only its low 2 bits, so r shifted left by 5 sits in free high bits of the
		// first byte. The 3-bit value comes from the id's last byte, as BEP 42 specifies.
		byte[] masked = new byte[] {
			(byte) ((ip[0] & 0x03) | (r << 5)), (byte) (ip[1] & 0x0F),
			(byte) (ip[2] & 0x3F), (byte) (ip[3] & 0xFF)
		};
		CRC32C crc = new CRC32C();
		crc.update(masked);
		long c = crc.getValue();
		// These compare 8 + 8 + 5 = 21 bits. The 0xF8 mask keeps only the top 5 bits of the third
		// byte, so the low 3 bits of id[2] are free.
		return (id[0] & 0xFF) == ((c >> 24) & 0xFF)
			&& (id[1] & 0xFF) == ((c >> 16) & 0xFF)
			&& (id[2] & 0xF8) == ((c >> 8) & 0xF8);
	}

	private static int compareDistance(byte[] a, byte[] target, byte[] b)
	{
		for (int i = 0; i < 20; i++)
		{
			int xa = (a[i] ^ target[i]) & 0xFF;
			int xb = (b[i] ^ target[i]) & 0xFF;
			// Comparing XOR bytes as unsigned values from the first byte onward orders distances
			// exactly as 160-bit unsigned numbers. Both ids and the target must be at least 20
			// bytes.
			if (xa != xb) return Integer.compare(xa, xb);
		}
		return 0;
	}

	// --- Compact encodings (BEP 5) ---

	/** 26-byte records: 20-byte id + 4-byte IPv4 + 2-byte port, network byte order. IPv4 only. */
	private static List<DhtNode> parseCompactNodes(byte[] blob)
	{
		List<DhtNode> nodes = new ArrayList<>();
		// A trailing partial record shorter than 26 bytes is ignored.
		for (int i = 0; i + 26 <= blob.length; i += 26)
		{
			byte[] id = Arrays.copyOfRange(blob, i, i + 20);
			InetSocketAddress address = parseCompactAddress(blob, i + 20);
			// Compact-list nodes get lastSeenMs 0 because they have not been heard from directly.
			if (isContactable(address)) nodes.add(new DhtNode(id, address, 0));
		}
		return nodes;
	}

	private static byte[] encodeCompactNodes(List<DhtNode> nodes)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (DhtNode n : nodes)
		{
			// Non-IPv4 nodes are left out because the compact record holds exactly 4 address
			// bytes.
			if (n.id != null && n.address.getAddress() instanceof Inet4Address)
			{
				out.writeBytes(n.id);
				out.writeBytes(compactAddress(n.address));
			}
		}
		return out.toByteArray();
	}

	/** Compact peer infos: each entry is a 6-byte blob (4-byte IPv4 + 2-byte port). IPv4 only. */
	private static List<InetSocketAddress> parseCompactPeers(List<Object> values)
	{
		List<InetSocketAddress> peers = new ArrayList<>();
		for (Object v : values)
		{
			byte[] blob = Bencode.asBytes(v, "values[]");
			// Peer entries that are not exactly 6 bytes are skipped, not treated as errors.
			if (blob.length != 6) continue;
			InetSocketAddress peer = parseCompactAddress(blob, 0);
			if (!isContactable(peer)) continue;
			peers.add(peer);
		}
		return peers;
	}

	private static InetSocketAddress parseCompactAddress(byte[] blob, int offset)
	{
		byte[] ipBytes = Arrays.copyOfRange(blob, offset, offset + 4);
		// The port is big-endian. For example, bytes 0x1A 0xE1 give 26 × 256 + 225 = 6881.
		int port = ((blob[offset + 4] & 0xFF) << 8) | (blob[offset + 5] & 0xFF);
		try
		{
			// With 4 raw bytes, getByAddress makes an Inet4Address without a name lookup.
			return new InetSocketAddress(InetAddress.getByAddress(ipBytes), port);
		}
		catch (UnknownHostException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] compactAddress(InetSocketAddress addr)
	{
		byte[] ip = addr.getAddress().getAddress();
		byte[] out = new byte[6];
		System.arraycopy(ip, 0, out, 0, 4);
		out[4] = (byte) ((addr.getPort() >> 8) & 0xFF);
		out[5] = (byte) (addr.getPort() & 0xFF);
		return out;
	}

	// --- Small helpers ---

	private static byte[] transactionIdBytes(int id)
	{
		// Big-endian, the inverse of transactionIdToInt. For example, 0x01020304 becomes bytes 1,
		// 2, 3, 4. Negative ints round-trip too.
		return new byte[] { (byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id };
	}

	private static int transactionIdToInt(byte[] bytes)
	{
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}

	private static String nodeKey(InetSocketAddress addr)
	{
		// Uses the numeric address, so keys for the same endpoint match however the address was
		// first obtained.
		return addr.getAddress().getHostAddress() + ":" + addr.getPort();
	}

	private static InetSocketAddress parseNodeKey(String key)
	{
		// The last colon separates the port, so IPv6 text with inner colons still parses.
		int idx = key.lastIndexOf(':');
		if (idx < 0) return null;
		try
		{
			InetAddress host = InetAddress.getByName(key.substring(0, idx));
			int port = Integer.parseInt(key.substring(idx + 1));
			return new InetSocketAddress(host, port);
		}
		catch (RuntimeException | UnknownHostException e)
		{
			return null;
		}
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private static byte[] randomBytes(int n)
	{
		byte[] b = new byte[n];
		new SecureRandom().nextBytes(b);
		return b;
	}

	@Environment(EnvType.CLIENT)
	private record StoredPeer(InetSocketAddress address, long storedAtMs) {}

	@Environment(EnvType.CLIENT)
	private record StoredItem(byte[] v, long seq, byte[] k, byte[] sig) {}
}
