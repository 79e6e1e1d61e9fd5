/*
 * Maps an int to the constant of the given enum class whose ordinal equals it, trying direct
 * indexing first and a linear scan otherwise; a value matching no ordinal throws
 * IllegalArgumentException, for example 5 for a three-constant enum.
 */
package com.evreria.cathaymarket.util;

public class EnumFctry {

	public static <E extends Enum<E>> Enum<E> ToEnum(Class<E> SwigEnumClass,
			int value) {
		Enum[] swigValues = SwigEnumClass.getEnumConstants();
		Enum swigEnum;
		if (value < swigValues.length && value >= 0
				&& swigValues[value].ordinal() == value)
			swigEnum = swigValues[value];
		else {
			int cnt = swigValues.length;
			for (int i = 0; i < cnt; i++) {
				swigEnum = swigValues[i];
				if (swigEnum.ordinal() == value)
					return swigEnum;
			}
			throw new IllegalArgumentException("No enum "
					+ SwigEnumClass + " with value " + value);
		}
		return swigEnum;
	}

	private EnumFctry() {
	}

}
