package dy.android.at.pighunter.util;

import java.lang.reflect.Array;

/**
 * Simple array utilities.
 */
public class AU {

	public static interface Function<T, U> {
		public U call(T elem);
	}
	
	public static interface Function2<T, U, V> {
		
		public V call(T elem, U acc);
		
	}
	
	/**
	 * call returns a Boolean that is unboxed at the use site; a null result throws
	 * NullPointerException.
	 */
	public static interface Predicate<T> extends Function<T, Boolean> {
		;
	}
	
	/**
	 * Linear find search for object <T> equal T1.
	 * 
	 * @param <T> arg type
	 * @param array to search for item
	 * @param item to find in array
	 * @return index in array; -1 if not found
	 */
	public static <T> int indexOfEq(final T[] array, final T item) {
		for (int i = 0; i < array.length; i++) {
			// Array elements must be non-null; a null item simply never matches.
			if (array[i].equals(item)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Linear find search for object <T> equal T1 (reference equal).
	 * 
	 * @param <T> arg type
	 * @param array to search for item
	 * @param item to find in array
	 * @return index in array; -1 if not found
	 */
	public static <T> int indexOfRef(final T[] array, final T item) {
		for (int i = 0; i < array.length; i++) {
			// Compares references only, so it also finds a null entry.
			if (array[i] == item) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Linear find search for index satisfying predicate.
	 * 
	 * @param <T> arg type
	 * @param array to search for item
	 * @param predicate to find index for
	 * @return index in array; -1 if not found
	 */
	public static <T> int indexOf(final T[] array, final Predicate<T> predicate) {
		for (int i = 0; i < array.length; i++) {
			if (predicate.call(array[i])) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * In-place map.
	 * 
	 * @param <T> type
	 * @param array to map
	 * @param fn map function
	 */
	public static <T> void map(final T[] array, final Function<T, T> fn) {
		for (int i = 0; i < array.length; i++) {
			// A null array or fn throws NullPointerException.
			array[i] = fn.call(array[i]);
		}
	}
	
	/**
	 * Create a new array from a source array by mapping the source array objects
	 * to the target array. If the length of the target array is shorter, create
	 * a new one of same size as the source array.
	 * 
	 * @param <T> source type
	 * @param <U> target type
	 * @param array source array
	 * @param buffer target buffer
	 * @param fn function object
	 * @return mapped target array
	 */
	@SuppressWarnings("unchecked")
	public static <T, U> U[] map(final T[] array, U[] buffer, final Function<T, U> fn) {
		if (array != null && buffer != null) {
			if (buffer.length < array.length) {
				// A new array with the buffer's component type replaces a short buffer; e.g.
				// buffer length 2 and array length 5 give a new length-5 array. Callers must use
				// the return value. A longer buffer keeps its old values past array.length.
				buffer = (U[])Array.newInstance(buffer.getClass().getComponentType(), array.length);
			}
			for (int i = 0; i < array.length; i++) {
				buffer[i] = fn.call(array[i]);
			}
			return buffer;
		}
		// Null if either array is null.
		return null;
	}
	
	/**
	 * Fold (reduce) array.
	 * 
	 * @param array T array
	 * @param zero zero element
	 * @param fn retrieve function
	 * @return folded element
	 */
	public static <T, U> U fold(final T[] array, final U zero, final Function2<T, U, U> fn) {
		// Folds left to right as fn(elem, acc); e.g. summing {1,2,3} from 0 gives 6. A null array
		// or fn returns zero unchanged.
		U acc = zero;
		if (array != null && fn != null) {
			for (final T t : array) {
				acc = fn.call(t, acc);
			}
		}
		return acc;
	}
	
}
