/*
 * Four-valued gender enumeration that has Unknown and Both alongside Male and Female.
 */
package com.zaltavan.clay.utils;

public enum Gender {
	Unknown,
	Male,
	Female,
	Both
}
