/*
 * Holds two integer name keys, one for an abbreviation and one for a full name, which the getName
 * overloads of trips, vehicles and categories look up as a pair. Equality and hashing use both
 * keys.
 */
package com.bellenor.tt.cg.an.cpp;

public class CppTrips$CppTripNameDoubleTag {
	private final int abbrev;
	private final int name;

	public CppTrips$CppTripNameDoubleTag(int abbrev, int name) {
		this.abbrev = abbrev;
		this.name = name;
	}

	public int getAbbrev() {
		return abbrev;
	}
	public int getName() {
		return name;
	}

	@Override
	public int hashCode() {
		// For example, the pair (200, 2000) hashes to (17*29+200)*29+2000 = 22097.
		int hash = 17;
		hash = 29 * hash + this.abbrev;
		hash = 29 * hash + this.name;
		return hash;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof CppTrips$CppTripNameDoubleTag))
			return false;

		CppTrips$CppTripNameDoubleTag other = (CppTrips$CppTripNameDoubleTag) obj;
		if (other == null)
			return false;

		return this.abbrev == other.abbrev
				&& this.name == other.name;
	}
}
