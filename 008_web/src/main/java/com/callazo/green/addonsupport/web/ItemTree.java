package com.callazo.green.addonsupport.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The items a host shows in order (menu groups and entries, page actions and tabs), each among the
 * siblings of its parent; add-ons place theirs with an {@link ItemLocator}.
 */
public class ItemTree<T>
{
	public static class Item<T>
	{
		@NotNull private final String id;
		@Nullable private T value;
		@Nullable private Item<T> parent;
		private final List<Item<T>> children = new ArrayList<Item<T>>();

		Item(@NotNull String id, @Nullable T value)
		{
			this.id = id;
			this.value = value;
		}

		@NotNull
		public String getId()
		{
			return id;
		}

		@Nullable
		public T getValue()
		{
			return value;
		}

		public void setValue(@Nullable T value)
		{
			this.value = value;
		}

		@Nullable
		public Item<T> getParent()
		{
			return parent;
		}

		@NotNull
		public List<Item<T>> getChildren()
		{
			return Collections.unmodifiableList(children);
		}

		@Nullable
		public Item<T> getChild(@NotNull String id)
		{
			for (Item<T> child : children)
				if (child.id.equals(id))
					return child;
			return null;
		}

		/** Adds a new item at the end of this one's children. */
		@NotNull
		public Item<T> add(@NotNull String id, @Nullable T value)
		{
			Item<T> item = new Item<T>(id, value);
			item.parent = this;
			children.add(item);
			return item;
		}

		/** Moves the item to the end of this one's children. */
		public void adopt(@NotNull Item<T> item)
		{
			// Walks from this item up to the root. If the item is this one or an ancestor,
			// adopting it would form a cycle.
			for (Item<T> up = this; up != null; up = up.parent)
				if (up == item)
					throw new IllegalArgumentException(item.id + " cannot go inside itself");
			if (item.parent != null)
				item.parent.children.remove(item);
			item.parent = this;
			children.add(item);
		}
	}

	/** Places one item among its siblings. */
	public static class Locator<T> implements ItemLocator
	{
		@NotNull protected final Item<T> item;

		public Locator(@NotNull Item<T> item)
		{
			this.item = item;
		}

		private List<Item<T>> siblings()
		{
			// Only items with a parent can be placed; the root's parent is null.
			return item.parent.children;
		}

		private int indexOf(String id)
		{
			List<Item<T>> siblings = siblings();
			for (int i = 0; i < siblings.size(); i++)
				if (siblings.get(i).id.equals(id) && siblings.get(i) != item)
					return i;
			throw new IllegalArgumentException("No item " + id + " beside " + item.id);
		}

		@NotNull
		public ItemLocator first()
		{
			siblings().remove(item);
			siblings().add(0, item);
			return this;
		}

		@NotNull
		public ItemLocator last()
		{
			siblings().remove(item);
			siblings().add(item);
			return this;
		}

		@NotNull
		public ItemLocator before(@NotNull String id)
		{
			// This first lookup only checks that the id exists, so a bad id throws before the item
			// leaves its place.
			indexOf(id);
			siblings().remove(item);
			// Looked up again after removal because the index may have shifted. Siblings [a, x,
			// b], placing x before b: b is at 2, then at 1 after removal, giving [a, x, b].
			siblings().add(indexOf(id), item);
			return this;
		}

		@NotNull
		public ItemLocator after(@NotNull String id)
		{
			indexOf(id);
			siblings().remove(item);
			// Siblings [a, x, b], placing x after b: b is at 1 after removal, x goes to 2, giving
			// [a, b, x].
			siblings().add(indexOf(id) + 1, item);
			return this;
		}
	}

	@NotNull
	private final Item<T> root = new Item<T>("", null);

	@NotNull
	public Item<T> getRoot()
	{
		return root;
	}

	/** The item with the id at any depth, or null. */
	@Nullable
	public Item<T> find(@NotNull String id)
	{
		return find(root, id);
	}

	/**
	 * Searches depth first in sibling order. add does not reject duplicate ids, so the first match
	 * found wins. The root is never returned.
	 */
	private static <T> Item<T> find(Item<T> from, String id)
	{
		for (Item<T> child : from.children)
		{
			if (child.id.equals(id))
				return child;
			Item<T> found = find(child, id);
			if (found != null)
				return found;
		}
		return null;
	}
}
