/*
 * Decodes the AMQP encoding of a Qpid JMS message and logs it as an indented tree. The public dump
 * re-encodes the message through its AMQP facade. The stream loop then calls the recursive dump
 * for each top-level section until it reports end or error. That recursive dump reads an optional
 * descriptor and the size and count that the type's width class calls for. It then logs a scalar,
 * or hands a compound value to dumpList, dumpMap or dumpArray, which call it back for each
 * element. The descriptor table maps descriptor codes to names and list field labels.
 */
package nl.ns.obis.amqp.copymsgs;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.Message;

import org.apache.qpid.jms.message.JmsMessage;
import org.apache.qpid.jms.provider.amqp.message.AmqpJmsMessageFacade;

/** dump all fields of a Message */

public class DumpMsgsDumpMessageAMQP {

	/**
	 * When true, dumpList also logs the descriptor fields that a list leaves out, marked
	 * (default).
	 */
	private static final boolean SHOW_AMQP_DEFAULT_LIST_MEMBERS = true;

	/**
	 * One known described type: its code as the lookup key, a container name and the labels for
	 * the positions of its list.
	 */
	private static class AmqpDescriptor {

		String id;
		String container;
		/**
		 * Empty for descriptors whose content is not a list with named fields; dumpList then
		 * leaves their items unlabelled.
		 */
		String[] fields;

		AmqpDescriptor(String id, String container, String... fields) {
			this.id = id;
			this.container = container;
			this.fields = fields;
		}

		/**
		 * Keys are either the "00000000:%08X" form built from a small ulong code or a symbol name
		 * read from the stream; both kinds of lookup go through get.
		 */
		private static Map<String, AmqpDescriptor> descriptors = new HashMap<>();
		static {
			initDescriptors();
		}

		/**
		 * The type argument is stored as container, the name shown after the code by
		 * descriptorInfo.
		 */
		private static void addDescriptor(String id, String type, String... fields) {
			descriptors.put(id, new AmqpDescriptor(id, type, fields));
		}

		/**
		 * Registers the message section, transport, delivery state and terminus descriptors; each
		 * field list gives the label for each list position in order.
		 */
		static void initDescriptors() {
			// message:

			addDescriptor("00000000:00000070", "HEADER", "durable", "priority", "ttl", "first-acquirer",
					"delivery-count");
			addDescriptor("00000000:00000071", "DELIVERY-ANNOTATIONS");
			addDescriptor("00000000:00000072", "MESSAGE-ANNOTATIONS");
			addDescriptor("00000000:00000073", "PROPERTIES", "message-id", "user-id", "to", "subject", "reply-to",
					"correlation-id", "content-type", "content-encoding", "absolute-expiry-time", "creation-time",
					"group-id", "group-sequence", "reply-to-group-id");
			addDescriptor("00000000:00000074", "APPLICATION-PROPERTIES");
			addDescriptor("00000000:00000075", "DATA");
			addDescriptor("00000000:00000076", "AMQP-SEQUENCE");
			addDescriptor("00000000:00000077", "AMQP-VALUE");
			addDescriptor("00000000:00000078", "FOOTER");

			// transport

			addDescriptor("00000000:00000010", "OPEN", "container-id", "hostname", "max-frame-size", "channel-max",
					"idle-time-out", "outgoing-locales", "incoming-locales", "offered-capabilities",
					"desired-capabilities", "properties");
			addDescriptor("00000000:00000011", "FRAME", "remote-channel", "next-outgoing-id", "incomimg-window",
					"outgoing-window", "handle-max", "offered-capabilities", "desired-capabilities", "properties");
			addDescriptor("00000000:00000012", "ATTACH", "name", "handle", "role", "snd-settle-mode", "rcv-settle-mode",
					"source", "target", "unsettled", "incomplete-unsettled", "initial-delivery-count",
					"max-message-size", "offered-capabilities", "desired-capabilities", "properties");
			addDescriptor("00000000:00000013", "FLOW", "next-incoming-id", "incoming-window", "next-outgoing-id",
					"outgoing-window", "handle", "delivery-count", "link-credit", "available", "drain", "echo",
					"properties");
			addDescriptor("00000000:00000014", "TRANSFER", "handle", "delivery-id", "delivery-tag", "message-format",
					"settled", "more", "rcv-settle-mode", "state", "resume", "aborted", "batchable");
			addDescriptor("00000000:00000015", "DISPOSITION", "role", "first", "last", "settled", "state",
					"batchable");
			addDescriptor("00000000:00000016", "DETACH", "handle", "closed", "error");
			addDescriptor("00000000:00000017", "END", "error");
			addDescriptor("00000000:00000018", "CLOSE", "error");

			// delivery state:

			addDescriptor("00000000:00000023", "RECEIVED", "section-number", "section-offset");
			addDescriptor("00000000:00000024", "ACCEPTED");
			addDescriptor("00000000:00000025", "REJECTED", "error");
			addDescriptor("00000000:00000026", "RELEASED");
			addDescriptor("00000000:00000027", "MODIFIED", "delivery-failed", "undeliverable-here",
					"message-annotations");

			// Terminus:

			addDescriptor("00000000:00000028", "SOURCE", "address", "durable", "expiry-policy", "timeout", "dynamic",
					"dynamic-node-properties", "distribution-node", "filter", "default-outcome", "outcomes",
					"capabilities");
			addDescriptor("00000000:00000029", "TARGET", "address", "durable", "expiry-policy", "timeout", "dynamic",
					"dynamic-node-properties", "capabilities");

			addDescriptor("00000000:0000002B", "DELETE-ON-CLOSE");
			addDescriptor("00000000:0000002C", "DELETE-ON-NO-LINKS");
			addDescriptor("00000000:0000002D", "DELETE-ON-NO-MESSAGES");
			addDescriptor("00000000:0000002E", "DELETE-ON-NO-LINKS-OR-MESSAGES");
		}

		/**
		 * An unseen name is registered as UNKNOWN-DESCRIPTOR with no fields, so every lookup
		 * returns a descriptor and repeats of the same unknown name reuse that entry.
		 */
		public static AmqpDescriptor get(String descriptorName) {
			if (!descriptors.containsKey(descriptorName)) {
				addDescriptor(descriptorName, "UNKNOWN-DESCRIPTOR");
			}
			return descriptors.get(descriptorName);
		}
	}

	/**
	 * The message must be a Qpid JmsMessage with an AMQP facade, or the casts throw
	 * ClassCastException. Arrays.copyOf keeps the first readableBytes bytes of the backing array,
	 * so unused capacity beyond them is not decoded.
	 */
	static void dump(ObisWorker worker, Message message, long now) throws Exception {
		worker.log("--- decoding as AMQP Message ---");
		JmsMessage jmsMessage = (JmsMessage) message;
		AmqpJmsMessageFacade facade = (AmqpJmsMessageFacade) jmsMessage.getFacade();
		ByteBuf buf = facade.encodeMessage();
		dump(worker, new ByteArrayInputStream(Arrays.copyOf(buf.array(), buf.readableBytes())), now);
	}

	private static void dump(ObisWorker worker, InputStream is, long now) throws Exception {
		// Each call decodes one top-level section; the loop stops as soon as a call returns a
		// value that is not positive.
		while (dump(worker, "", null, is, now) > 0) {
		}
		// After a clean end the stream is exhausted and read gives -1; any byte left means
		// decoding stopped early on an unrecognised byte.
		int trailing = is.read();
		if (trailing != -1) {
			worker.error("more data was available");
		}
	}

	/**
	 * Decodes one encoded value with its optional descriptor and logs it at the given indent, with
	 * the label in parentheses. It returns -1 when no byte is left to start a value or when a
	 * descriptor or width class is not recognised. After a value is logged it returns a positive
	 * number; the top-level loop only tests whether it is positive.
	 */
	private static int dump(ObisWorker worker, String indent, String label, InputStream is, long now) throws Exception {

		int type = is.read();
		if (type == -1) {
			return -1;
		}

		AmqpDescriptor descriptor = null;

		// A 0x00 constructor introduces a described value: the descriptor comes first, then the
		// real constructor of the value it describes.
		if (type == 0x00) {
			type = is.read();
			switch (type) {
			case 0x53: { // SMALL ULONG
				int descriptorCode = is.read();
				// Example: descriptor byte 0x70 gives the key 00000000:00000070, which the table
				// maps to HEADER.
				descriptor = AmqpDescriptor.get(String.format("00000000:%08X", descriptorCode));
				break;
			}
			case 0xa3: { // SYMBOL 8
				int size = is.read();
				byte[] bytes = getBytes(is, size);
				String name = new String(bytes, StandardCharsets.UTF_8);
				descriptor = AmqpDescriptor.get(name);
				break;
			}
			case 0xb3: { // SYMBOL 32
				int size = (int) val(is, 4);
				byte[] bytes = getBytes(is, size);
				String name = new String(bytes, StandardCharsets.UTF_8);
				descriptor = AmqpDescriptor.get(name);
				break;
			}
			default:
				worker.error(String.format("descriptor type=%02X", type));
				return -1;
			}
			// Reads the constructor of the described value, which the rest of the method then
			// decodes as usual.
			type = is.read();
		}

		long size = 0;
		long count = 0;

		// The high nibble picks the width class and so how many bytes follow before the content.
		// For fixed widths, size holds the value itself; for variable widths, the byte length; for
		// compound and array types, size and count hold the length and the element count.
		switch (type & 0xf0) {

		case 0x40: // fixed-width zero byte
			break;

		case 0x50: // fixed-width one byte
			size = is.read();
			break;

		case 0x60: // fixed-width two byte
			size = val(is, 2);
			break;

		case 0x70: // fixed-width four byte
			size = val(is, 4);
			break;

		case 0x80: // fixed-width eight byte
			size = val(is, 8);
			break;

		case 0x90: // fixed-width sixteen byte: the first eight in size, the last eight in count
			size = val(is, 8);
			count = val(is, 8);
			break;

		case 0xa0: // variable-width small value
			size = is.read();
			break;

		case 0xb0: // variable-width large value
			size = val(is, 4);
			break;

		// Small compound and array forms have a one-byte size followed by a one-byte count; e.g.
		// bytes C0 05 03 give size 5 and count 3 for a list8.
		case 0xc0: // compound small size
		case 0xe0: // array small size
			size = is.read();
			count = is.read();
			break;

		case 0xd0: // compound large size
		case 0xf0: // array large size
			size = val(is, 4);
			count = val(is, 4);
			break;

		default:
			worker.error(String.format("type=%02X", type));
			return -1;
		}

		// Labels come from the enclosing descriptor's field list; e.g. the second item of a HEADER
		// list is logged with "(priority) ".
		String prefix = indent;

		if (label != null) {
			prefix += "(" + label + ") ";
		}

		// The full constructor byte chooses how to print the value already read into size and
		// count; compound types consume their body from the stream through the dump helpers.
		switch (type) {

		case 0x00: // ?
			worker.log(String.format("%s%02X ?", prefix, type));
			return 1;

		case 0x40: // null
			worker.log(prefix + "null");
			return 1;
		case 0x41: // boolean: true
			worker.log(prefix + "boolean:true");
			return 1;
		case 0x42: // boolean: false
			worker.log(prefix + "boolean:false");
			return 1;

		case 0x43: // uint0
			worker.log(prefix + "uint:uint0");
			return 1;
		case 0x44: // ulong0
			worker.log(prefix + "ulong:ulong0");
			return 1;

		case 0x45: // list0
			dumpList(worker, "list:list0", indent, is, size, count, prefix, descriptor, now);
			return 1;

		case 0x50: // ubyte
			worker.log(prefix + "ubyte " + size);
			return 2;
		case 0x51: // byte
			// Signed one-byte types are cast back to byte, so 0xFF prints as -1 instead of 255.
			worker.log(prefix + "byte " + (byte) size);
			return 2;
		case 0x52: // small uint
			worker.log(prefix + "uint:smalluint " + size);
			return 2;
		case 0x53: // small ulong
			worker.log(prefix + "ulong:smallulong " + size);
			return 2;
		case 0x54: // small int
			worker.log(prefix + "int:smallint " + (byte) size);
			return 2;
		case 0x55: // small long
			worker.log(prefix + "long:smalllong " + (byte) size);
			return 2;
		case 0x56: // boolean
			worker.log(prefix + "boolean " + size);
			return 2;

		case 0x60: // ushort
			worker.log(prefix + "ushort " + size);
			return 3;
		case 0x61: // short
			worker.log(prefix + "short " + (short) size);
			return 3;

		case 0x70: // uint
			worker.log(prefix + "uint " + size); // cast?
			return 5;
		case 0x71: // int
			// The int cast restores the sign of the four big-endian bytes; e.g. FF FF FF FE prints
			// -2.
			worker.log(prefix + "int " + (int) size);
			return 5;
		case 0x72: // float
			// The raw bits are reinterpreted as an IEEE 754 float rather than printed as an
			// integer.
			worker.log(prefix + "float:ieee-754 " + Float.intBitsToFloat((int) size));
			return 5;
		case 0x73: // char
			worker.log(prefix + "char:utf32 " + size); // cast?
			return 5;
		case 0x74: // decimal32
			worker.log(prefix + "decimal32:ieee-754 " + size); // cast?
			return 5;

		case 0x80: // ulong
			worker.log(prefix + "ulong " + size);
			return 9;
		case 0x81: // long
			worker.log(prefix + "long " + size);
			return 9;
		case 0x82: // double
			worker.log(prefix + "double:ieee-754 " + Double.longBitsToDouble(size));
			return 9;
		case 0x83: // timestamp
			// AMQP timestamps count milliseconds since the Unix epoch; ObisUtils.getMsgDate
			// formats them relative to now.
			worker.log(prefix + "timestamp:ms64 " + ObisUtils.getMsgDate(size, now));
			return 9;
		case 0x84: // decimal64
			worker.log(prefix + "decimal64:ieee-754 " + size);
			return 9;
		case 0x94: // decimal128
			// The 16 bytes are printed as hex, the first eight from size and the last eight from
			// count.
			worker.log(prefix + "decimal128:ieee-754 " + String.format("%016X%016X", size, count));
			return 17;
		case 0x98: // uuid
			// UUID takes the high and then the low 64 bits, in the order they were read.
			worker.log(prefix + "uuid " + new UUID(size, count));
			return 17;

		case 0xa0: // binary
			dumpString(worker, "binary:vbin8", is, size, prefix, descriptor);
			// For variable-width values the content is still unread; dumpString consumes size
			// bytes of it.
			return (int) size + 2;
		case 0xa1: // string: utf8 encoded
			dumpString(worker, "string:str8-utf8", is, size, prefix, descriptor);
			return (int) size + 2;
		case 0xa3: // symbol: ASCII7 encoded
			dumpString(worker, "symbol:sym8", is, size, prefix, descriptor);
			return (int) size + 2;

		case 0xb0: // binary
			dumpString(worker, "binary:vbin32", is, size, prefix, descriptor);
			return (int) size + 5;
		case 0xb1: // string: utf8 encoded
			dumpString(worker, "string:str32-utf8", is, size, prefix, descriptor);
			return (int) size + 5;
		case 0xb3: // symbol: ASCII7 encoded
			dumpString(worker, "symbol:sym32", is, size, prefix, descriptor);
			return (int) size + 5;

		case 0xc0: // list8
			dumpList(worker, "list:list8", indent, is, size, count, prefix, descriptor, now);
			return (int) size + 2;
		case 0xc1: // map8
			dumpMap(worker, "map:map8", indent, is, size, count, prefix, descriptor, now);
			return (int) size + 2;

		case 0xd0: // list32
			dumpList(worker, "list:list32", indent, is, size, count, prefix, descriptor, now);
			return (int) size + 2;
		case 0xd1: // map32
			dumpMap(worker, "map:map32", indent, is, size, count, prefix, descriptor, now);
			return (int) size + 2;

		case 0xe0: // array8
			dumpArray(worker, "array:array8", indent, is, size, count, prefix, descriptor, now);
			return (int) size + 2;

		case 0xf0: // array32
			dumpArray(worker, "array:array32", indent, is, size, count, prefix, descriptor, now);
			return (int) size + 2;

		default:
			worker.error(String.format("type=%02X (content)", type));
			// An unknown constructor within a known width class ends the whole process with status
			// 1 instead of returning.
			System.exit(1);
			break;
		}
		return -1;
	}

	/**
	 * Big-endian: each byte shifts the total left by 8, so {0x01, 0x02} gives 258. The 0xff mask
	 * stops negative bytes from sign-extending.
	 */
	private static long val(byte[] bytes) {
		long ret = 0;
		for (int i = 0; i < bytes.length; i++) {
			ret = (ret << 8) + (0xffL & bytes[i]);
		}
		return ret;
	}

	/**
	 * Eight bytes fill the whole long, so an eight-byte value above Long.MAX_VALUE comes out
	 * negative.
	 */
	private static long val(InputStream is, int nrBytes) throws IOException {
		return val(getBytes(is, nrBytes));
	}

	private static void dumpString(ObisWorker worker, String typeName, InputStream is, long size, String prefix,
			AmqpDescriptor descriptor) throws IOException {
		// The bytes are decoded as UTF-8 whatever the type, so binary content shows replacement
		// characters where the bytes are not valid UTF-8.
		byte[] bytes = getBytes(is, (int) size);
		String text = new String(bytes, StandardCharsets.UTF_8);
		// Text over 100 characters is cut to 100 plus "...", and newlines are shown as \n so each
		// value stays on one log line; len still reports the full byte size.
		int maxlen = 100;
		if (text.length() > maxlen) {
			text = text.substring(0, maxlen) + "...";
		}
		worker.log(prefix + typeName + " len=" + size + descriptorInfo(descriptor) + " \"" + text.replace("\n", "\\n")
				+ "\"");
	}

	/**
	 * Allocates exactly nrBytes bytes and fills them with a single read call.
	 */
	private static byte[] getBytes(InputStream is, int nrBytes) throws IOException {
		byte[] bytes = new byte[nrBytes];
		is.read(bytes, 0, bytes.length);
		return bytes;
	}

	/**
	 * Joins count and word with no space and adds s unless the count is 1; e.g. plural("item", 3)
	 * gives "3items".
	 */
	private static String plural(String string, long cnt) {
		return cnt + string + (cnt != 1 ? "s" : "");
	}

	private static void dumpArray(ObisWorker worker, String typeName, String indent, InputStream is, long size,
			long count, String prefix, AmqpDescriptor descriptor, long now) throws Exception {
		worker.log(prefix + typeName + " " + plural("byte", size) + " " + plural("item", count)
				+ descriptorInfo(descriptor));
		// one constructor for all the elements, there even when the array is empty; it is put back in
		// front of each element
		int constructor = is.read();
		// The SequenceInputStream yields the single constructor byte first and then continues in
		// the real stream, so each element's content is consumed from is; array elements get no
		// label.
		for (int x = 0; x < count; x++) {
			dump(worker, indent + "  ", null, new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) constructor }), is), now);
		}
		if (count == 0) {
			worker.log(indent + "  none");
		}
	}

	private static void dumpMap(ObisWorker worker, String typeName, String indent, InputStream is, long size,
			long count, String prefix, AmqpDescriptor descriptor, long now) throws Exception {
		// count counts keys and values separately, so the pair count is half of it; e.g. count 6
		// logs "3pairs".
		worker.log(prefix + typeName + " " + plural("byte", size) + " " + plural("item", count) + " ("
				+ plural("pair", count / 2) + ")" + descriptorInfo(descriptor));
		// Keys and values alternate and are decoded alike, without labels.
		for (int x = 0; x < count; x++) {
			dump(worker, indent + "  ", null, is, now);
		}
		if (count == 0) {
			worker.log(indent + "  none");
		}
	}

	private static void dumpList(ObisWorker worker, String typeName, String indent, InputStream is, long size,
			long count, String prefix, AmqpDescriptor descriptor, long now) throws Exception {
		worker.log(prefix + typeName + " " + plural("byte", size) + " " + plural("item", count)
				+ descriptorInfo(descriptor));
		for (int x = 0; x < count; x++) {
			String label = null;
			// Items beyond the descriptor's fields are labelled unknown, but only when the
			// descriptor names fields; without a descriptor, or with an empty field list, items
			// stay unlabelled.
			if (descriptor != null && x < descriptor.fields.length) {
				label = descriptor.fields[x];
			} else if (descriptor != null && descriptor.fields.length > 0) {
				label = "unknown";
			}
			dump(worker, indent + "  ", label, is, now);
		}
		if (count == 0) {
			worker.log(indent + "  none");
		}
		// Fields past count are absent from the encoding and take their defaults; e.g. a HEADER
		// list with count 2 adds lines for ttl, first-acquirer and delivery-count.
		if (SHOW_AMQP_DEFAULT_LIST_MEMBERS && descriptor != null) {
			// only complete list if requested
			for (int x = (int) count; x < descriptor.fields.length; x++) {
				String label = descriptor.fields[x];
				worker.log(prefix + "  (" + label + ") (default)");
			}
		}
	}

	/**
	 * Returns a suffix naming the descriptor, such as " (00000000:00000073=PROPERTIES)", or an
	 * empty string for an undescribed value.
	 */
	private static String descriptorInfo(AmqpDescriptor descriptor) {
		if (descriptor == null) {
			return "";
		}
		return " (" + descriptor.id + "=" + descriptor.container + ")";
	}

}
