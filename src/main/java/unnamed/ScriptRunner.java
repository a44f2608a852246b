/*
 * Loads a script section through GfxUtil.openSection and runs its nodes in order. load reads a
 * header (string format, enabled flag, comparison operator and value, a list size) and then one
 * node per type byte until the stream is empty; readNode turns each record into a node whose path
 * joins its fields with "/#", recursing for nodes with children. runNodes advances through the
 * list as nodes report completion, keeping its position in nodeIndex across calls, and reset
 * rewinds it, empties the context map and resets every node. load must run before runNodes, since
 * the node list is created there.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ScriptRunner
{
	/**
	 * When true, every parsed node's field string and any run error are printed.
	 */
	private static boolean debug = true;
	/**
	 * Set from the header's first byte: 0 means readUTF strings, any other value means a
	 * length-prefixed run of two-byte characters.
	 */
	private boolean utfStrings;
	/**
	 * Position of the first unfinished node; it persists between runNodes calls so a waiting node
	 * is resumed, not restarted.
	 */
	private int nodeIndex;
	private int scriptId;
	private boolean enabledFlag;
	private int compareValue;
	private int compareOp;
	private String scriptName;
	private ObjectMap context;
	private GrowableList nodes = null;
	private DeployAction actor;

	public ScriptRunner(String scriptName, int scriptId, DeployAction actor,
			ObjectMap context)
	{
		this.context = context;
		this.scriptName = scriptName;
		this.scriptId = scriptId;
		this.actor = actor;
	}

	public final boolean isEnabled()
	{
		return this.enabledFlag;
	}

	public final boolean compareWith(int value)
	{
		// Operators 0 to 5 are ==, !=, >, <, >= and <= with the stored value on the right; any
		// other operator yields true. With operator 2 and stored value 5, compareWith(7) is true
		// and compareWith(5) false.
		int compareValue = this.compareValue;
		boolean result = true;
		switch (this.compareOp)
		{
		case 0:
			result = value == compareValue;
			break;
		case 1:
			result = value != compareValue;
			break;
		case 2:
			result = value > compareValue;
			break;
		case 3:
			result = value < compareValue;
			break;
		case 4:
			result = value >= compareValue;
			break;
		case 5:
			result = value <= compareValue;
			break;
		}
		return result;
	}

	public final boolean load()
	{
		DataInputStream stream = null;
		try
		{
			stream = GfxUtil
					.openSection(this.scriptName, this.scriptId);

			byte stringFormat = stream.readByte();
			if (stringFormat == 0)
				this.utfStrings = true;
			else
				this.utfStrings = false;

			this.enabledFlag = stream.readBoolean();

			this.compareOp = stream.readByte();

			// Read as a signed short, so the compare value lies between -32768 and 32767.
			short length = stream.readShort();
			this.compareValue = length;

			// This short only sizes the list; the loop reads nodes until the stream runs out,
			// however many that is.
			length = stream.readShort();
			// An existing list or context is kept, so a second load appends its nodes after the
			// earlier ones.
			if (this.nodes == null)
				nodes = new GrowableList(length, 10);
			if (this.context == null)
				this.context = new ObjectMap(40);
			int type = 0;
			while (stream.available() > 0)
			{
				type = stream.readByte();
				Node node = readNode(type, stream);
				this.nodes.add(node);
			}
		} catch (Exception e)
		{
			// Any read error ends the load with false; nodes read before it stay in the list.
			e.printStackTrace();
			return false;
		} finally
		{
			try
			{
				stream.close();
				stream = null;
			} catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
		return true;
	}

	public final void reset()
	{
		this.nodeIndex = 0;
		ObjectMap map = this.context;
		// Empties the map in place, so the ActionNode that passed it in sees the same cleared map.
		for (int i = 0; i < map.capacity; i++)
		{
			map.keys[i] = null;
			map.values[i] = null;
		}
		if (this.nodes != null)
		{
			int nodeCount = this.nodes.size();
			Node node = null;
			for (int i = 0; i < nodeCount; i++)
			{
				node = (Node) this.nodes.get(i);
				node.reset();
			}
		}
	}

	private Node readNode(int type, DataInputStream stream) throws IOException
	{
		StringBuffer buffer = new StringBuffer();
		Node node = null;
		// Each type reads a fixed sequence of shorts, bytes and strings; type 3 with byte 2 and
		// shorts 7 and 9 gives "2/#7/#9". Type numbers without a case read nothing and return
		// null, which is how the child lists of types 13 and 15 end.
		switch (type)
		{
		case 0:
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(readString(stream));
			buffer.append("/#");
			buffer.append(stream.readShort());
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 1:
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(readString(stream));
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 2:
			buffer.append(stream.readByte());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(readString(stream));
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 3:
			buffer.append(stream.readByte());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 4:
			node = new ScriptCommand(type, "");
			break;
		case 5:
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 6:
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(readString(stream));
			buffer.append("/#");
			buffer.append(readString(stream));
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 7:
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readByte());
			buffer.append("/#");
			buffer.append(readString(stream));
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 8:
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(readString(stream));
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 9:
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 10:
			buffer.append(stream.readByte());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			// This type's string ends with a trailing separator.
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 11:
			buffer.append(stream.readByte());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(readString(stream));
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 12:
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 13:
		{
			node = new CompositeNode(type, "");
			CompositeNode composite = (CompositeNode) node;
			// children follow until a node type that yields no node
			Node childNode;
			while ((childNode = readNode(stream.readByte(), stream)) != null)
			{
				composite.children.add(childNode);
			}
			// Done flags are sized once, to the final child count.
			composite.doneFlags = new boolean[composite.children.size()];
			break;
		}
		case 15:
		{
			buffer.append(readString(stream));
			buffer.append("/#");
			buffer.append(stream.readByte());
			buffer.append("/#");
			buffer.append(stream.readShort());
			// The path holds a string, a byte and a short; children follow in the stream until a
			// null-returning type.
			node = new ConditionNode(type, buffer.toString());
			ConditionNode condition = (ConditionNode) node;
			Node childNode;
			while ((childNode = readNode(stream.readByte(), stream)) != null)
			{
				condition.children.add(childNode);
			}
			break;
		}
		case 17:
			buffer.append(stream.readByte());
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 18:
			buffer.append(stream.readByte());
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 19:
			node = new ScriptCommand(type, "");
			break;
		case 20:
			buffer.append(stream.readByte());
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 21:
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(stream.readShort());
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 22:
			buffer.append(stream.readByte());
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 23:
			buffer.append(stream.readByte());
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 24:
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(readString(stream));
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 25:
			buffer.append(stream.readShort());
			buffer.append("/#");
			buffer.append(readString(stream));
			// ActionNode.update parses segment 0 as a script id and uses segment 1 as the name of
			// a nested script to load.
			node = new ActionNode(type, buffer.toString());
			break;
		case 26:
			buffer.append(readString(stream));
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 27:
			buffer.append(readString(stream));
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 28:
			buffer.append(readString(stream));
			node = new ScriptCommand(type, buffer.toString());
			break;
		case 29:
			buffer.append(readString(stream));
			buffer.append("/#");
			buffer.append(stream.readShort());
			node = new ScriptCommand(type, buffer.toString());
			break;
		}
		if (debug)
		{
			System.out.println(buffer.toString());
		}
		return node;
	}

	public final boolean runNodes()
	{
		int nodeIdx = 0;
		int nodeCount = this.nodes.size();
		Node node = null;
		try
		{
			// A true from update means the node is finished and the index moves on; the first
			// false stops the loop so that node is updated again next call. With three nodes where
			// the second returns false, nodeIndex ends at 1 and the call returns false.
			nodeIdx = this.nodeIndex;
			while (nodeIdx < nodeCount
					&& (node = (Node) nodes.get(nodeIdx)).update(this.actor,
							this.context))
			{
				nodeIdx++;
				this.nodeIndex++;
			}
		} catch (Exception e)
		{
			// An exception leaves nodeIndex at the failing node, so the next call retries it;
			// details print only in debug mode.
			if (ScriptRunner.debug)
			{
				System.out.println(new StringBuffer().append("Run Error: type = ")
						.append(node.getId()).append(" idx = ")
						.append(nodeIdx).toString());
				e.printStackTrace();
			}
		}
		// An empty list counts as finished at once.
		if (this.nodeIndex >= nodeCount)
			return true;
		return false;
	}

	private String readString(DataInputStream stream) throws IOException
	{
		String str = null;
		try
		{
			if (this.utfStrings)
			{
				str = stream.readUTF();
			} else
			{
				// The short is a byte count and each pair of bytes becomes one char, so 6 bytes
				// give 3 chars and an odd trailing byte is read but dropped.
				short length = stream.readShort();
				byte[] data = new byte[length];
				stream.readFully(data);
				char[] chars = new char[length / 2];
				for (int i = 0; i < length / 2; i++)
				{
					chars[i] = (char) GfxUtil
							.readLittleEndianShort(data, i << 1, 2);
				}
				str = new String(chars);
			}
		} catch (IOException e)
		{
			// A failed read fails the whole load, so no node is built from a broken string.
			e.printStackTrace();
			throw e;
		}
		return str;
	}
}
