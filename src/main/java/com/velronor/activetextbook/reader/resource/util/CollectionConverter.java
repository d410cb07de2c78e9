package com.velronor.activetextbook.reader.resource.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides common implementation for "Collection" objects conversion.
 */
public abstract class CollectionConverter {
	
	/**
	 * Converts specified SparseArray object to List object.
	 * 
	 * @param dataToConvert SparseArray that represents data to convert.
	 * @return List that contains elements of specified SparseArray. 
	 */
	public static <T> List<T> convertArrayToList(SparseArray<T> dataToConvert, Class<T> genericClass) {
		// Values come out in ascending key order and the keys are dropped. An empty SparseArray
		// yields an empty, mutable list.
		List<T> list = new ArrayList<T>();
		
		final int size = dataToConvert.size();
		if (size > 0) {  
		    for (int i=0;i<size;i++) {
		        int key = dataToConvert.keyAt(i);
		        list.add(dataToConvert.get(key));
		    }
		}
		return list;
	}
}
