package unnamed;

/**
 * A first-in first-out list of objects: the script's command queue, the map's tile animations
 * and a unit's looping command list (walked by index).
 */
public final class CommandQueue {
	public ObjectList commands;
	public int index;

	public CommandQueue() {
		this.commands = new ObjectList();
	}

	public CommandQueue(int capacity) {
		this.commands = new ObjectList(capacity);
	}

	/* the queue starts holding the items in their order */
	public CommandQueue(Object[] items) {
		this.commands = new ObjectList(items.length);
		for (int i = 0; i < items.length; ++i) {
			this.commands.add(items[i]);
		}
	}

	public final void push(Object item) {
		this.commands.add(item);
	}

	/* removes and returns the first item, or null when empty; the rest move down one place */
	public final Object pop() {
		if (this.commands.size == 0) {
			return null;
		}

		Object first = this.commands.items[0];
		System.arraycopy(this.commands.items, 1, this.commands.items, 0, this.commands.size - 1);
		this.commands.items[--this.commands.size] = null;
		return first;
	}

	public final Object peek() {
		if (this.commands.size == 0) {
			return null;
		}

		return this.commands.items[0];
	}

	public final void clear() {
		for (int i = 0; i < this.commands.size; ++i) {
			this.commands.items[i] = null;
		}

		this.commands.size = 0;
	}
}
