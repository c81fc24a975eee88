/*
 * Generic helpers that apply small callback interfaces (Criteria, Converter, Operation,
 * CancelableOperation) to iterables, arrays and lists for searching, filtering, mapping and
 * iteration. They also cover maps whose values are lists and adding items without duplicates. Each
 * search returns the first match in iteration order.
 */
package com.callazo.green.common.foundation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListUtil
{
	public static interface Converter<A, B>
	{
		public B convert(A a);
	}

	public static interface Criteria<T>
	{
		public boolean matches(T t);
	}

	public static interface Operation<T>
	{
		public void operate(T t);
	}

	public static interface CancelableOperation<T>
	{
		/**
		 * @param t
		 *            to operate on
		 * @return true to continue operations, or false to stop
		 */
		public boolean operate(T t);
	}

	/**
	 * Returns null when nothing matches, which cannot be told apart from a matching null element.
	 */
	public static <T> T find(Iterable<T> objects, Criteria<T> criteria)
	{
		Iterator<T> iterator = objects.iterator();
		while (iterator.hasNext())
		{
			T object = iterator.next();
			if (criteria.matches(object))  {
				return object;
			}
		}
		return null;
	}
	
	public static <T> T find(T[] objects, Criteria<T> criteria)
	{
		for (int index = 0; index < objects.length; index++)
		{
			T object = objects[index];
			if (criteria.matches(object))  {
				return object;
			}
		}
		return null;
	}
	
	/**
	 * Returns a new list, empty when nothing matches; the source is left unchanged.
	 */
	public static <T> List<T> findAll(Iterable<T> objects, Criteria<T> criteria)
	{
		List<T> results = new ArrayList<T>();
		Iterator<T> iterator = objects.iterator();
		while (iterator.hasNext())
		{
			T object = iterator.next();
			if (criteria.matches(object))  {
				results.add(object);
			}
		}
		return results;
	}

	public static <T> void forEach(Iterable<T> objects, Operation<T> operation)
	{
		Iterator<T> iterator = objects.iterator();
		while (iterator.hasNext())
		{
			T object = iterator.next();
			operation.operate(object);
		}
	}

	/**
	 * Stops after the first operate call that returns false, and then returns false; returns true
	 * when every element was processed, including for an empty iterable.
	 */
	public static <T> boolean forEachCancelable(Iterable<T> objects, CancelableOperation<T> operation)
	{
		boolean shouldContinue = true;
		Iterator<T> iterator = objects.iterator();
		while (iterator.hasNext() && shouldContinue == true)
		{
			T object = iterator.next();
			shouldContinue = operation.operate(object);
		}
		return shouldContinue;
	}
	
    public static <T> List<T> createList(T... object)
    {
        List<T> list = new ArrayList<T>();
        for(int index = 0 ; index < object.length ; index++)
        {
            T t = object[index];
            list.add(t);
        }
        return list;
    }

	/**
	 * Creates the value list on the first use of a key, so later puts for that key append to the
	 * same list.
	 */
	public static <K, V> void putMapValueInList(Map<K, List<V>> map, K key, V value)
	{
		List<V> list = map.get(key);
		if (list == null)
		{
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
	}
	
	public static <K, V> void putMapValueInListIfUnique(Map<K, List<V>> map, K key, V value)
	{
		List<V> list = map.get(key);
		if (list == null)
		{
			list = new ArrayList<V>();
			map.put(key, list);
		}
		addIfUnique(list, value);
	}
	
	public static <K, V> void removeMapValueFromList(Map<K, List<V>> map, K key, V value)
	{
		List<V> list = map.get(key);
		if (list != null)  {
			list.remove(value);
		}
	}
	
	/**
	 * Returns -1 when no element matches.
	 */
	public static <T> int indexOf(List<T> objects, Criteria<T> criteria)
	{
		for (int index = 0; index < objects.size(); index++)
		{
			T object = objects.get(index);
			if (criteria.matches(object))  {
				return index;
			}
		}
		return -1;
	}
	
	public static <T> int indexOf(T[] objects, Criteria<T> criteria)
	{
		for (int index = 0; index < objects.length; index++)
		{
			T object = objects[index];
			if (criteria.matches(object))  {
				return index;
			}
		}
		return -1;
	}
	
	/**
	 * Null results from the converter are dropped, so the output can be shorter than the input;
	 * converting ["1","x","3"] with a parser that returns null on failure yields [1,3].
	 */
	public static <A, B> List<B> convert(List<A> sourceList, Converter<A, B> converter)
	{
		List<B> destination = new ArrayList<B>();
		Iterator<A> iterator = sourceList.iterator();
		while (iterator.hasNext())
		{
			A a = iterator.next();
			B b = converter.convert(a);
			if (b != null)  {
				destination.add(b);
			}
		}
		return destination;
	}
	
	/**
	 * Uniqueness is checked with List.contains, so it depends on the item's equals and costs a
	 * linear scan on each call.
	 */
	public static <A> boolean addIfUnique(List<A> sourceList, A item)
	{
		if (sourceList.contains(item))  {
			return false;
		}
		else {
			sourceList.add(item);
			return true;
		}
	}
	
	/**
	 * Copies each element of sourceList into targetList unless targetList already contains an
	 * equal one; sourceList is not changed.
	 */
	public static <E> void addIfUnique(List<E> sourceList, List<E> targetList)
	{
		for(E e : sourceList)  {
			addIfUnique(targetList, e);
		}
	}
}
