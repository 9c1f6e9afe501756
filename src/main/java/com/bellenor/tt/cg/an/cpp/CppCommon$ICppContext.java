/*
 * Declares the context that native-backed code casts a common context to. It gives access to the
 * engine that runs group algorithm blocks and to the classes factory. It also offers helpers such
 * as making an unnamed place for a coordinate, which the GPS suggestion uses.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.CommonClasses$Couple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

public interface CppCommon$ICppContext extends CmnClasses$IContext {
   CppFuncBase$ICppFuncClassesFactory getFactory();

   CppEngine getEngine();

   CmnPlaces$ICustomPlace createUnnamedPlace(LocPoint locPoint);

   /**
    * Takes identifier lists plus a set of identifiers and returns an immutable list of
    * identifiers.
    */
   ImmutableList<String> generateIdentsToLoad(Iterable<? extends List<String>> identLists, Set<String> idents);

   boolean isLicenseValid(String ident);

   void sortAndRemoveTtIdentsForVa(List<CommonClasses$Couple<String, Boolean>> ttIdents, boolean onlyIfWithinTt);
}
