/*
 * Keeps the app's memory of places in one object saved to a single file: an ordered history of
 * visited places, named user places keyed by the place they were made from, and cached routes
 * between pairs of locations. All state is guarded by the instance monitor, because getLock
 * returns this and the public methods are synchronized. Mutators rebuild the history list and keep
 * its id index in step, and several of them prune cached routes whose endpoints are no longer
 * referenced. They then write the file asynchronously and, when history or user places changed,
 * send a local broadcast that OnPlacesDbChangedReceiver subclasses receive. Read paths build
 * autocomplete and map algorithm ids through the global context's factory, and can reorder history
 * using saved trip parameters from FjParamsDb.
 */
package com.bellenor.tt.transit.android.db;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers$BaseLocalReceiverProt;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.liban.utils.FileUtils$FileObjsStaticInfo;
import com.bellenor.tt.cg.an.app.cmn.R$color;
import com.bellenor.tt.cg.an.app.cmn.R$drawable;
import com.bellenor.tt.cg.an.app.cmn.R$string;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcAlgId;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$PlaceType;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg$PmAlgId;
import com.bellenor.tt.transit.android.common.CustomPlaces$IUserPlace;
import com.bellenor.tt.transit.android.common.CustomPlaces$IUserPlaceCandidate;
import com.bellenor.tt.transit.android.common.CustomPlaces$UnnamedPlace;
import com.bellenor.tt.transit.android.common.ItemsMerger$IMergeableItem;
import com.bellenor.tt.cg.an.cmn.CmnClasses$DurDist;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnBitmapUtils;
import com.bellenor.tt.transit.android.common.CustomPlaces$NamedPlaceBase;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjParam;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjPathInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses$PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContextBaseCommon;
import com.bellenor.tt.transit.android.common.TtClasses$AvailTtInfos;
import com.bellenor.tt.transit.android.db.FjParamsDb.SavedFjParam;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlacesDb
{
    /**
     * Source of the Android context, the factory that builds algorithm ids, the common db with
     * available timetables, and the FjParamsDb that is told about place replacements.
     */
    private final GlobalContextBaseCommon gct;
    private final Context context;

    /**
     * Describes the file "PlacesDb.obj"; its callbacks define the defaults and the exact binary
     * layout, and the same object is handed to the async writer on every flush.
     */
    private final FileUtils$FileObjsStaticInfo info;

    /**
     * Kept newest-first: addHistPlaces puts incoming places ahead of older ones and
     * replaceHistPlace puts replacements at the front. The list is only ever replaced as a whole,
     * and each replacement is followed by rebuildMapHistPlaces.
     */
    private ImmutableList<HistPlace> histPlaces;
    /**
     * Index of histPlaces by place id; it is not stored in the file, so it must be rebuilt after
     * every change to the list or getHistPlace and addUserPlace would see stale entries.
     */
    private final HashMap<CmnPlaces$IPlaceId, HistPlace> mapHistPlaces;
    
    /**
     * Keyed by the candidate a user place was created from, so a candidate has at most one named
     * place; each value's getOrigPlace equals its key.
     */
    private final HashMap<CustomPlaces$IUserPlaceCandidate, UserPlace> userPlaces;
    
    /**
     * Keyed by an order-independent pair of points, so a route from A to B and one from B to A
     * share one entry.
     */
    private final HashMap<LocPointCouple, LocPath> locPaths;
    
    /**
     * Restored from the file; set to zero by defaults and when the data predates version code 38.
     */
    private long lastTimeMerged;
    private long lastTimeFirstHistPlaceSynced;

    public PlacesDb(GlobalContextBaseCommon gct)
        {
            this.gct = gct;
            this.context = gct.getAndroidContext();

            // The constructor takes the same monitor the synchronized methods use, because getLock
            // returns this.
            synchronized (getLock())
                {
                    this.info = new FileUtils$FileObjsStaticInfo(this, "PlacesDb.obj")
                        {
                            @Override
                            public void setDefaults()
                                {
                                    // Collections are cleared rather than replaced because the
                                    // fields are final; the list is immutable and therefore
                                    // reassigned.
                                    histPlaces = ImmutableList.of();
                                    mapHistPlaces.clear();
                                    userPlaces.clear();
                                    locPaths.clear();
                                    lastTimeMerged = 0;
                                    lastTimeFirstHistPlaceSynced = 0;
                                }
                            @Override
                            public void readObjects(ApiDataIO$ApiDataInput stream)
                                {
                                    // Read order must match writeObjects exactly: history, user
                                    // places, loc paths, then the two timestamps.
                                    histPlaces = stream.readImmutableListWithNames();
                                    // The index is not part of the file, so it is derived again
                                    // from the freshly read list.
                                    rebuildMapHistPlaces();
                                    
                                    userPlaces.clear();
                                    
                                    // Each section is a count followed by that many records; a
                                    // user place is keyed by its own orig place, which keeps the
                                    // key/value rule of userPlaces.
                                    final int userPlacesCount = stream.readInt();
                                    for (int i = 0; i < userPlacesCount; i++)
                                        {
                                            UserPlace place = stream.readObject(UserPlace.CREATOR);
                                            userPlaces.put(place.getOrigPlace(), place);
                                        }
                                    
                                    // Cleared before filling so a second read cannot leave entries
                                    // from an earlier state.
                                    locPaths.clear();
                                    
                                    final int locPathCount = stream.readInt();
                                    for (int i = 0; i < locPathCount; i++)
                                        {
                                            LocPath path = stream.readObject(LocPath.CREATOR);
                                            locPaths.put(path.getOrigDest(), path);
                                        }
                                    
                                    // Files written before version code 38 end after the loc
                                    // paths; reading two longs there would run past the data.
                                    if (stream.getDataAppVersionCode() < 38)
                                        {
                                            lastTimeMerged = 0;
                                            lastTimeFirstHistPlaceSynced = 0;
                                        }
                                    else
                                        {
                                            lastTimeMerged = stream.readLong();
                                            lastTimeFirstHistPlaceSynced = stream.readLong();
                                        }
                                }
                            @Override
                            public void writeObjects(ApiDataIO$ApiDataOutput stream)
                                {
                                    // The order of writes here is the file format; a new field
                                    // belongs at the end and needs a version check on the read
                                    // side like the one for 38.
                                    stream.writeWithNames(histPlaces, 0);
                                    
                                    stream.write(userPlaces.size());
                                    for (UserPlace customPlace : userPlaces.values())
                                        {
                                            stream.write(customPlace, 0);
                                        }
                                    
                                    stream.write(locPaths.size());
                                    for (LocPath locPath : locPaths.values())
                                        {
                                            stream.write(locPath, 0);
                                        }
                                    
                                    stream.write(lastTimeMerged);
                                    stream.write(lastTimeFirstHistPlaceSynced);
                                }
                            @Override
                            public int resolveAppVersionCodeLegacy(int legacyVersionCode)
                                {
                                    // Maps old-style version numbers to app version codes: legacy
                                    // 0 gives 5, 3 gives 29, 5 gives 38 and 7 gives 44. So a
                                    // legacy 5 file counts as 38 and its timestamps are read,
                                    // while a legacy 4 file (29) has them zeroed.
                                    if (legacyVersionCode < 1) return 5;
                                    else if (legacyVersionCode < 5) return 29;
                                    else if (legacyVersionCode < 6) return 38;
                                    else return 44;
                                }
                        };
                    
                    // The callbacks above dereference these maps, so they are created before info
                    // is handed to readObjsFromFile.
                    this.mapHistPlaces = new HashMap<>();
                    
                    this.userPlaces = new HashMap<>();
                    
                    this.locPaths = new HashMap<>();
                    
                    // Fills the fields from the file through the callbacks of info.
                    FileUtils.readObjsFromFile(context, info);
                }
        }
    
    /**
     * Schedules a write of the whole object on every call. The broadcast is sent only when history
     * or user places changed, so a loc-path-only change writes the file silently.
     */
    private void flushAsync(boolean histPlacesChanged, boolean userPlacesChanged, boolean checkAppInvalidation, boolean firstHistPlaceSynced)
        {
            FileUtils.writeObjsToFileAsync(info);
            if (histPlacesChanged || userPlacesChanged) OnPlacesDbChangedReceiver.sendBroadcast(context, histPlacesChanged, userPlacesChanged, firstHistPlaceSynced);
        }

    /**
     * Unordered pair of points used as the key of locPaths and as a LocPath's endpoints.
     */
    public static class LocPointCouple extends ApiBase$ApiParcelable
        {
            public static final ApiBase$ApiCreator<LocPointCouple> CREATOR = new ApiBase$ApiCreator<LocPointCouple>()
                {
                    @Override
                    public LocPointCouple create(ApiDataIO$ApiDataInput stream)
                        {
                            return new LocPointCouple(stream);
                        }
                    @Override
                    public LocPointCouple[] newArray(int size)
                        {
                            return new LocPointCouple[size];
                        }
                };
            
            private final LocPoint point1;
            private final LocPoint point2;
            
            public LocPointCouple(LocPoint point1, LocPoint point2)
                {
                    // Stores the smaller point first. For two points where a.compareTo(b) > 0, new
                    // LocPointCouple(a, b) keeps b then a, so it equals new LocPointCouple(b, a).
                    // Points that compare equal keep their given order.
                    int compare = point1.compareTo(point2);
                    
                    this.point1 = compare <= 0 ? point1 : point2;
                    this.point2 = compare <= 0 ? point2 : point1;
                }
            @Override
            public void save(ApiDataIO$ApiDataOutput stream, int flags)
                {
                    stream.write(point1, flags);
                    stream.write(point2, flags);
                }
            /**
             * Trusts the stored order without sorting again; this holds because save writes the
             * already normalised fields.
             */
            public LocPointCouple(ApiDataIO$ApiDataInput stream)
                {
                    this.point1 = stream.readObject(LocPoint.CREATOR);
                    this.point2 = stream.readObject(LocPoint.CREATOR);
                }
            public LocPoint getPoint1()
                {
                    return point1;
                }
            public LocPoint getPoint2()
                {
                    return point2;
                }
            @Override
            public int hashCode()
                {
                    int hash = 17;
                    // Combines both points in their normalised order, matching equals so swapped
                    // constructions hash alike.
                    hash = hash * 29 + EqualsUtils.hashCodeCheckNull(point1);
                    hash = hash * 29 + EqualsUtils.hashCodeCheckNull(point2);
                    return hash;
                }
            @Override
            public boolean equals(Object o)
                {
                    if (this == o) return true;
                    if (!(o instanceof LocPointCouple)) return false;
                    final LocPointCouple that = (LocPointCouple)o;
                    
                    if (that == null) return false;
                    if (!EqualsUtils.equalsCheckNull(point1, that.point1)) return false;
                    if (!EqualsUtils.equalsCheckNull(point2, that.point2)) return false;
                    
                    return true;
                }
            @Override
            public String toString()
                {
                    return "[" + point1.toString() + " : " + point2.toString() + "]";
                }
        }
    
    /**
     * Cached duration, distance and optional polyline between two points, stored in the normalised
     * direction of its LocPointCouple.
     */
    public static class LocPath extends ApiBase$ApiParcelable
        {
            public static final ApiBase$ApiCreator<LocPath> CREATOR = new ApiBase$ApiCreator<LocPath>()
                {
                    @Override
                    public LocPath create(ApiDataIO$ApiDataInput stream)
                        {
                            return new LocPath(stream);
                        }
                    @Override
                    public LocPath[] newArray(int size)
                        {
                            return new LocPath[size];
                        }
                };
            
            private final LocPointCouple origDest;
            private final CmnClasses$DurDist durDist;
            /**
             * Runs from origDest's point1 to point2, whatever order the caller gave; may be null.
             */
            private final ImmutableList<LocPoint> polyline;
            /**
             * Lazily built copy in the other direction; not written to the stream, so it is
             * rebuilt after each load.
             */
            private ImmutableList<LocPoint> polylineReversed;
            
            public LocPath(LocPoint origin, LocPoint dest, CmnClasses$DurDist durDist, ImmutableList<LocPoint> polyline)
                {
                    this.origDest = new LocPointCouple(origin, dest);
                    this.durDist = durDist;
                    
                    // When the origin was sorted into second place, the polyline is flipped so it
                    // starts at point1. For example, origin B and dest A with A before B give the
                    // couple (A, B) and a polyline reversed to start at A.
                    if (!origDest.getPoint1().equals(origin) && polyline != null)
                        {
                            polyline = reversePolyline(polyline);
                        }
                    
                    this.polyline = polyline;
                }
            @Override
            public void save(ApiDataIO$ApiDataOutput stream, int flags)
                {
                    stream.write(origDest, flags);
                    stream.write(durDist, flags);
                    // Written as optional because the polyline may be null; the read side pairs
                    // this with readOptImmutableList.
                    stream.writeOpt(polyline, flags);
                }
            public LocPath(ApiDataIO$ApiDataInput stream)
                {    
                    origDest = stream.readObject(LocPointCouple.CREATOR);
                    durDist = stream.readObject(CmnClasses$DurDist.CREATOR);
                    // polylineReversed stays null here and is built on first use.
                    polyline = stream.readOptImmutableList(LocPoint.CREATOR);
                }
            public LocPointCouple getOrigDest()
                {
                    return origDest;
                }
            public CmnClasses$DurDist getDurDist()
                {
                    return durDist;
                }
            @Override
            public String toString()
                {
                    return origDest.toString() + " (" + durDist.toString() + ")";
                }
            /**
             * addLocPaths uses this to keep a stored path that has a polyline rather than
             * replacing it with one that lacks it.
             */
            public boolean hasPolyline()
                {
                    return polyline != null;
                }
            public ImmutableList<LocPoint> getPolylineByOrigin(LocPoint origin)
                {
                    // Returns the stored polyline when origin is point1, and the reversed one for
                    // any other origin, including a point that is not an endpoint. With no
                    // polyline both branches give null.
                    return origDest.getPoint1().equals(origin) ? polyline : getPolylineReversed();
                }
            private ImmutableList<LocPoint> getPolylineReversed()
                {
                    // The cache is filled once and reused on later calls.
                    if (polylineReversed == null && polyline != null)
                        {
                            this.polylineReversed = reversePolyline(polyline);
                        }
                    return polylineReversed;
                }
            private static ImmutableList<LocPoint> reversePolyline(ImmutableList<LocPoint> polyline)
                {
                    // Lists of zero or one point are returned as they are, since reversing changes
                    // nothing.
                    if (polyline.size() <= 1) return polyline;
                    
                    ImmutableList.Builder<LocPoint> polylineBuilder = ImmutableList.builder();
                    for (int i = polyline.size() - 1; i >= 0; i--)
                        {
                            polylineBuilder.add(polyline.get(i));
                        }
                    return polylineBuilder.build();
                }
        }

    /**************************************************************************/
    /**************************************************************************/
    /**************************************************************************/

    public static class UserPlace extends CustomPlaces$NamedPlaceBase implements CustomPlaces$IUserPlace, ItemsMerger$IMergeableItem
        {
            public static final ApiBase$ApiCreator<UserPlace> CREATOR = new ApiBase$ApiCreator<UserPlace>()
                {
                    @Override
                    public UserPlace create(ApiDataIO$ApiDataInput stream)
                        {
                            return new UserPlace(stream);
                        }
                    @Override
                    public UserPlace[] newArray(int size)
                        {
                            return new UserPlace[size];
                        }
                };
            
            /**
             * The place this name was given to; it is also the key under which PlacesDb stores
             * this object.
             */
            private final CustomPlaces$IUserPlaceCandidate origPlace;
            private final String name;
            private final String desc;
            private final long lastModifiedTime;
            /**
             * Copied from the history entry of the orig place when the place is created, and
             * refreshed by clone when history is updated.
             */
            private final ImmutableList<String> ttIdents;

            public UserPlace(CustomPlaces$IUserPlaceCandidate origPlace, String name, String desc, ImmutableList<String> ttIdents)
                {
                    this.origPlace = origPlace;
                    this.name = name;
                    this.desc = desc;
                    this.ttIdents = ttIdents;
                    // Stamped at construction, so clone also produces a newer timestamp.
                    this.lastModifiedTime = System.currentTimeMillis();
                }
            @Override
            public void save(ApiDataIO$ApiDataOutput stream, int flags)
                {
                    // Field order here must match the stream constructor below; lastModifiedTime
                    // is last so that older data can omit it.
                    stream.writeWithName(origPlace, flags);
                    stream.write(name);
                    stream.write(desc);
                    stream.writeStrings(ttIdents);
                    stream.write(lastModifiedTime);
                }
            public UserPlace(ApiDataIO$ApiDataInput stream)
                {
                    this.origPlace = (CustomPlaces$IUserPlaceCandidate)stream.readParcelableWithName();
                    this.name = stream.readString();
                    this.desc = stream.readString();
                    this.ttIdents = stream.readStrings();
                    
                    // Data from before version code 38 carries no timestamp, so the load time is
                    // used instead.
                    if (stream.getDataAppVersionCode() < 38)
                        {
                            this.lastModifiedTime = System.currentTimeMillis();
                        }
                    else
                        {
                            this.lastModifiedTime = stream.readLong();
                        }
                }
            @Override
            public CustomPlaces$IUserPlaceCandidate getOrigPlace()
                {
                    return origPlace;
                }
            @Override
            public String getName()
                {
                    return name;
                }
            @Override
            public String getDesc()
                {
                    return desc;
                }
            @Override
            public long getLastModifiedTime()
                {
                    return lastModifiedTime;
                }
            @Override
            public int hashCode()
                {
                    int hash = 17;
                    // Only orig place, name and desc take part, the same as in equals; ttIdents
                    // and lastModifiedTime are left out, so a clone equals its source and
                    // addUserPlace can tell an unchanged name and description from an edit.
                    hash = hash * 29 + EqualsUtils.hashCodeCheckNull(origPlace);
                    hash = hash * 29 + EqualsUtils.hashCodeCheckNull(name);
                    hash = hash * 29 + EqualsUtils.hashCodeCheckNull(desc);
                    return hash;
                }
            @Override
            public boolean equals(Object o)
                {
                    if (this == o) return true;
                    if (!(o instanceof UserPlace)) return false;
                    final UserPlace that = (UserPlace)o;
                    
                    if (that == null) return false;
                    if (!EqualsUtils.equalsCheckNull(origPlace, that.origPlace)) return false;
                    if (!EqualsUtils.equalsCheckNull(name, that.name)) return false;
                    if (!EqualsUtils.equalsCheckNull(desc, that.desc)) return false;
                    
                    return true;
                }
            @Override
            public LocPoint getLocPoint()
                {
                    // Location comes from the orig place; checkLocPaths reads it to keep routes
                    // that touch user places.
                    return origPlace.getLocPoint();
                }
            @Override
            public CmnTrips$TripNameStyle getTns(CmnClasses$IContext gct)
                {
                    // Delegates to the static variant, which shares one style for all user places.
                    return getTns(gct.getAndroidContext());
                }
            @Override
            public int getPrimaryColor(CmnClasses$IContext gct)
                {
                    return getPrimaryColor(gct.getAndroidContext());
                }
            @Override
            public String getStringId()
                {
                    // Combines name, desc and the orig place's string id, so renaming a place
                    // gives it a new string id.
                    return "UserPlace:" + name + "|" + desc + "|" + origPlace.getPlaceId().getStringId();
                }
            @Override
            public ImmutableList<String> getTtIdents(CmnClasses$IContext gct)
                {
                    return ttIdents;
                }
            /**
             * Same identity (orig, name, desc) with new ttIdents and a fresh timestamp from the
             * constructor.
             */
            public UserPlace clone(ImmutableList<String> newTtIdents)
                {
                    return new UserPlace(origPlace, name, desc, newTtIdents);
                }
            @Override
            public String toString()
                {
                    return name;
                }
            @Override
            public int compareTo(ItemsMerger$IMergeableItem o)
                {
                    // Orders newer items first: times 200 and 100 give -1 for the item with 200,
                    // so it sorts ahead; equal times give 0.
                    if (lastModifiedTime != o.getLastModifiedTime())
                        {
                            return lastModifiedTime > o.getLastModifiedTime() ? -1 : 1;
                        }
                    
                    return 0;
                }
            /**
             * Shared by every user place and built from the first Context passed to getTns; later
             * calls reuse it whatever Context they pass.
             */
            private static CmnTrips$TripNameStyle tns = null;
            public static CmnTrips$TripNameStyle getTns(Context context)
                {
                    if (tns == null) tns = new CmnTrips$TripNameStyle(-1, CmnUtils$CmnBitmapUtils.getIconFromResource(context, R$drawable.ic_obj_named_place), getPrimaryColor(context));
                    return tns;
                }
            public static int getPrimaryColor(Context context)
                {
                    // Looks up the colour resource on each call, with no caching.
                    return context.getResources().getColor(R$color.ic_color_highlight);
                }
            @Override
            public String getGoogleAnalyticsId()
                {
                    return "UserPlace";
                }
        }
    
    /**
     * One remembered place in the history, with the timetable idents it applies to and an optional
     * station id. Equality and hashing use placeId only, so the history holds each place id once
     * however often it is added.
     */
    public static class HistPlace extends ApiBase$ApiParcelable implements ItemsMerger$IMergeableItem
        {
            public static final ApiBase$ApiCreator<HistPlace> CREATOR = new ApiBase$ApiCreator<HistPlace>()
                {
                    @Override
                    public HistPlace create(ApiDataIO$ApiDataInput stream)
                        {
                            return new HistPlace(stream);
                        }
                    @Override
                    public HistPlace[] newArray(int size)
                        {
                            return new HistPlace[size];
                        }
                };
            
            private final CmnPlaces$IPlaceId placeId;
            private final ImmutableList<String> ttIdents;
            
            private final String name;
            /**
             * Newer entries get larger values; addHistPlacesFromLastFjParam and replaceHistPlace
             * space entries 10 ms apart to keep their order.
             */
            private final long lastModifiedTime;
            
            /**
             * Optional station id, used only by getPlaceIdForAc; null when the data predates
             * version code 53.
             */
            private final CmnPlaces$GroupPoiId optStationPlaceId;

            public HistPlace(CmnPlaces$IPlaceId placeId, ImmutableList<String> ttIdents, String name, long lastModifiedTime, CmnPlaces$GroupPoiId optStationPlaceId)
                {
                    this.placeId = placeId;
                    this.ttIdents = ttIdents;
                    this.name = name;
                    this.lastModifiedTime = lastModifiedTime;
                    this.optStationPlaceId = optStationPlaceId;
                }
            @Override
            public void save(ApiDataIO$ApiDataOutput stream, int flags)
                {
                    stream.writeWithName(placeId, flags);
                    stream.writeStrings(ttIdents);
                    
                    stream.write(name);
                    stream.write(lastModifiedTime);
                    
                    // Written as optional because the station id may be null.
                    stream.writeOpt(optStationPlaceId, flags);
                }
            public HistPlace(ApiDataIO$ApiDataInput stream)
                {
                    this.placeId = (CmnPlaces$IPlaceId)stream.readParcelableWithName();
                    this.ttIdents = stream.readStrings();
                    
                    // Data before version code 38 has an int where name and time now live; it is
                    // read to keep the stream aligned, and placeholders are filled in.
                    if (stream.getDataAppVersionCode() < 38)
                        {
                            stream.readInt(); // legacy value, ignored
                            this.name = "Unknown";
                            this.lastModifiedTime = System.currentTimeMillis();
                        }
                    else
                        {
                            this.name = stream.readString();
                            this.lastModifiedTime = stream.readLong();
                        }
                    
                    // The station id field exists only from version code 53, so older records get
                    // null without reading.
                    if (stream.getDataAppVersionCode() < 53)
                        {
                            this.optStationPlaceId = null;
                        }
                    else
                        {
                            this.optStationPlaceId = stream.readOptObject(CmnPlaces$GroupPoiId.CREATOR);
                        }
                }
            public CmnPlaces$IPlaceId getPlaceId()
                {
                    return placeId;
                }
            public ImmutableList<String> getTtIdents()
                {
                    return ttIdents;
                }
            @Override
            public long getLastModifiedTime()
                {
                    return lastModifiedTime;
                }
            @Override
            public int hashCode()
                {
                    int hash = 17;
                    // Must agree with equals, which compares placeId alone; the HashSets in
                    // addHistPlaces and createPmAlgId depend on that.
                    hash = hash * 29 + EqualsUtils.hashCodeCheckNull(placeId); // tady nelze obsahovat lastModifiedTime!
                    return hash;
                }
            @Override
            public boolean equals(Object o)
                {
                    if (this == o) return true;
                    if (!(o instanceof HistPlace)) return false;
                    final HistPlace that = (HistPlace)o;
                    if (that == null) return false;
                    return EqualsUtils.equalsCheckNull(placeId, that.placeId);
                }
            @Override
            public int compareTo(ItemsMerger$IMergeableItem o)
                {
                    // Newer first, using the same rule as UserPlace.compareTo.
                    if (lastModifiedTime != o.getLastModifiedTime())
                        {
                            return lastModifiedTime > o.getLastModifiedTime() ? -1 : 1;
                        }
                    return 0;
                }
            @Override
            public String toString()
                {
                    return name;
                }
            /**
             * Returns the station id only when one is stored, bit 2 of the place flags is set and
             * bit 1 is clear. For flags 2 the station id is used; for 3 or 0 the place's own id
             * is.
             */
            public CmnPlaces$IPlaceId getPlaceIdForAc()
                {
                    if (optStationPlaceId == null
                                || (placeId.getFlags() & 2) == 0
                                || (placeId.getFlags() & 1) != 0)
                        {
                            return placeId;
                        }
                    
                    return optStationPlaceId;
                }
        }
    
    /**************************************************************************/
    /**************************************************************************/
    /**************************************************************************/
    
    public synchronized CmnAutocomplete$AcAlgId createAcAlgId(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId acPossibleOpposite)
        {
            // With no opposite place, history order is used; with one, places used together with
            // it in saved trips come first. User places come from generateAcUserPlaces, and the
            // other arguments are passed as fixed values.
            return gct.getFactory().createAcAlgId(groupId, ImmutableList.<CmnPlaces$IPlaceId>of(),
                    acPossibleOpposite == null ? generateHistPlaces() : generateHistPlacesOpposite(acPossibleOpposite), generateAcUserPlaces(), ImmutableList.<CmnPlaces$IPlaceId>of(), -5, 44);
        }
    
    public synchronized CmnPlacesOnMapAlg$PmAlgId createPmAlgId(CmnClasses$IGroupId groupId)
        {
            // The set removes duplicates and the builder keeps insertion order: all user places
            // first, then custom places from history that are not already present.
            Set<CmnPlaces$ICustomPlace> allCustomPlaces = new HashSet<>();
            ImmutableList.Builder<CmnPlaces$ICustomPlace> allCustomPlacesBuilder = ImmutableList.builder();
            
            allCustomPlaces.addAll(userPlaces.values());
            allCustomPlacesBuilder.addAll(userPlaces.values());
            
            for (HistPlace place : histPlaces)
                {
                    // Only history ids that are custom places are added, and the contains check
                    // uses the ids' own equals to skip those already in the set.
                    if (place.getPlaceId() instanceof CmnPlaces$ICustomPlace && !allCustomPlaces.contains(place.getPlaceId()))
                        {
                            allCustomPlacesBuilder.add((CmnPlaces$ICustomPlace)place.getPlaceId());
                            allCustomPlaces.add((CmnPlaces$ICustomPlace)place.getPlaceId());
                        }
                }
            
            return gct.getFactory().createPmAlgId(groupId, allCustomPlacesBuilder.build());
        }
    
    // HIST PLACES
    
    public synchronized int getHistPlacesCount()
        {
            return histPlaces.size();
        }
    
    public synchronized HistPlace getHistPlace(CmnPlaces$IPlaceId placeId)
        {
            // Lookup by place id through the index; null when the place is not in history.
            return mapHistPlaces.get(placeId);
        }
    
    /**
     * Looks only at the first history entry, newest first, whose idents match the given set. An
     * entry with no idents matches any set. Later, fresher matches are never examined.
     */
    public synchronized boolean isFirstMatchingHistPlaceFresh(Set<String> histPlacesTtIdents)
        {
            for (HistPlace histPlace : histPlaces)
                {
                    boolean ttIdentsMatches = histPlace.getTtIdents().isEmpty();
                    
                    if (!ttIdentsMatches)
                        {
                            for (String ttIdent : histPlace.getTtIdents())
                                {
                                    if (histPlacesTtIdents.contains(ttIdent))
                                        {
                                            ttIdentsMatches = true;
                                            break;
                                        }
                                }
                        }
                    
                    if (ttIdentsMatches)
                        {
                            // Fresh means within 20 minutes either way of now: an entry changed 15
                            // minutes ago gives true, one changed 25 minutes ago gives false. With
                            // no matching entry the method returns false.
                            return Math.abs(System.currentTimeMillis() - histPlace.getLastModifiedTime()) <= 20 * DateUtils.MINUTE_IN_MILLIS ? true : false;
                        }
                }
            
            return false;
        }
    
    
    // USER PLACES
    
    public synchronized boolean containsUserPlace(CustomPlaces$IUserPlaceCandidate place)
        {
            // Checks by candidate, the key of userPlaces.
            return userPlaces.containsKey(place);
        }
    
    public synchronized boolean containsUserPlace(CustomPlaces$IUserPlace place)
        {
            // Checks by the candidate a user place came from, so a stale copy of a user place
            // still counts as contained.
            return userPlaces.containsKey(place.getOrigPlace());
        }
    
    public synchronized CustomPlaces$IUserPlace getUserPlace(CustomPlaces$IUserPlaceCandidate customCandidate)
        {
            return userPlaces.get(customCandidate);
        }
    
    public synchronized ImmutableList<CmnPlaces$IPlaceId> generateAcUserPlaces()
        {
            // Order follows HashMap iteration and is not tied to recency.
            return ImmutableList.<CmnPlaces$IPlaceId>copyOf(userPlaces.values());
        }
    
    public synchronized CmnPlaces$ICustomPlace tryFixUserPlace(CmnPlaces$IPlaceDesc placeDesc)
        {
            // A null description is passed on as a null id, which yields null.
            return tryFixUserPlaceId(placeDesc != null ? placeDesc.getPlaceId() : null);
        }
    
    public synchronized CmnPlaces$ICustomPlace tryFixUserPlaceId(CmnPlaces$IPlaceId customPlaceId)
        {
            // A plain candidate that has since been named is turned into its user place.
            if (customPlaceId instanceof CustomPlaces$IUserPlaceCandidate)
                {
                    if (containsUserPlace((CustomPlaces$IUserPlaceCandidate)customPlaceId)) return getUserPlace((CustomPlaces$IUserPlaceCandidate)customPlaceId);
                }
            if (customPlaceId instanceof CustomPlaces$IUserPlace)
                {
                    // A user place whose entry has been removed falls back to the candidate it was
                    // made from. Any other id, including null, gives null, meaning there is
                    // nothing to change.
                    if (!containsUserPlace((CustomPlaces$IUserPlace)customPlaceId)) return ((CustomPlaces$IUserPlace)customPlaceId).getOrigPlace();
                }

            return null;
        }
    
    // LocPaths
    
    public synchronized LocPath getLocPath(LocPointCouple locPointCouple)
        {
            // Exact lookup; a couple built from either point order finds the same path.
            return locPaths.get(locPointCouple);
        }
    
    public synchronized long getLastTimeFirstHistPlaceSynced()
        {
            return lastTimeFirstHistPlaceSynced;
        }

    /**************************************************************************/
    /**************************************************************************/

    public synchronized void clearHistPlaces()
        {
            // Writes and broadcasts only when there was something to clear; loc paths are left as
            // they are.
            if (histPlaces.size() > 0)
                {
                    this.histPlaces = ImmutableList.of();
                    this.mapHistPlaces.clear();
                    flushAsync(true, false, true, false);
                }
        }
    
    public synchronized void addHistPlace(CmnPlaces$IPlaceDesc placeDesc, ImmutableList<String> ttIdents)
        {
            // Adds one place stamped with the current time, so it goes to the front of history.
            addHistPlaces(ImmutableList.of(new HistPlace(placeDesc.getPlaceId(), ttIdents, placeDesc.getName(gct), System.currentTimeMillis(), placeDesc.getOptStationId())));
        }

    public synchronized void addHistPlacesFromLastFjParam(CmnClasses$IGroupId groupId)
        {
            // Both the timetable info and a last trip parameter are needed; without either the
            // method does nothing.
            final TtClasses$AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
            final FjCommonClasses$FjParam lastFjParam = gct.getFjParamsDb().getLastParam();
            
            if (availTtInfos != null && lastFjParam != null)
            {
                ArrayList<HistPlace> newHistPlaces = new ArrayList<HistPlace>();
               
                final FjCommonClasses$FjPathInfo pi = lastFjParam.getPathInfo();
                // Idents are derived from the group and the sorted available timetables, and each
                // place then chooses its own subset from them.
                final ImmutableList<String> ttIdents = groupId.generateTtIdents(availTtInfos.getSortedTtIdents());
                final long curTime = System.currentTimeMillis();
                long i = 0;
                
                // The from and to groups must each hold at least one place, since their first
                // entries are taken directly.
                final CmnPlaces$IPlaceDesc pdFrom = pi.getPlaceGroupFrom().getPlaces().get(0);
                final CmnPlaces$IPlaceDesc pdTo = pi.getPlaceGroupTo().getPlaces().get(0);

                // Times count down in 10 ms steps from now: from gets now-10, to gets now-20, and
                // each further place gets the next step. This keeps the trip's order when sorted
                // by time.
                newHistPlaces.add(new HistPlace(pdFrom.getPlaceId(), pdFrom.getTtIdents(ttIdents), pdFrom.getName(gct), curTime - (++i * 10), pdFrom.getOptStationId()));
                newHistPlaces.add(new HistPlace(pdTo.getPlaceId(), pdTo.getTtIdents(ttIdents), pdTo.getName(gct), curTime - (++i * 10), pdTo.getOptStationId()));
                
                for (int gi = 0; gi < pi.getPlaceGroupCount(); gi++)
                    {
                        final FjCommonClasses$PlaceGroup pg = pi.getPlaceGroupAt(gi);
                        
                        for (int placeInd = 0; placeInd < pg.getPlaces().size(); placeInd++)
                            {
                                final CmnPlaces$IPlaceDesc pd = pg.getPlaces().get(placeInd);
                                // Compares by reference so only the exact from and to objects are
                                // skipped; equal ids elsewhere are removed later by the duplicate
                                // check in addHistPlaces.
                                if (pd != pdFrom && pd != pdTo)
                                    {
                                        newHistPlaces.add(new HistPlace(pd.getPlaceId(), pd.getTtIdents(ttIdents), pd.getName(gct), curTime - (++i * 10), pd.getOptStationId()));
                                    }
                            }
                    }
                
                addHistPlaces(newHistPlaces);
            }
        }
    
    public synchronized CustomPlaces$IUserPlace addUserPlace(CustomPlaces$IUserPlaceCandidate customCandidate, String name, String desc)
        {
            // histPlaces musi byt naplneno, aby sme mali histPlace.ttIdents
            HistPlace histPlace = mapHistPlaces.get(customCandidate);
            
            // Looks up history with the candidate as the place id; without a history entry the new
            // place starts with no idents.
            UserPlace customPlace = new UserPlace(customCandidate, name, desc, histPlace != null ? histPlace.getTtIdents() : ImmutableList.<String>of());
            
            UserPlace savedCustomPlace = userPlaces.get(customCandidate);
            // An existing place with the same name and desc is returned as it is, with no write. A
            // different name or desc, for example "Home" renamed to "House", discards it so the
            // new one replaces it.
            if (savedCustomPlace != null && !savedCustomPlace.equals(customPlace)) savedCustomPlace = null;
            
            if (savedCustomPlace == null)
                {
                    userPlaces.put(customCandidate, customPlace);
                
                    // History entries that pointed at the candidate now point at the new user
                    // place, and FjParamsDb is told about the replacement too.
                    boolean histPlacesChanged = replaceHistPlace(customCandidate, customPlace);

                    flushAsync(histPlacesChanged, true, true, false);
                    
                    return customPlace;
                }
            else
                {
                    return savedCustomPlace;
                }
        }
    
    public synchronized void removeUserPlace(CustomPlaces$IUserPlaceCandidate customCandidate)
        {
            UserPlace customPlace = userPlaces.get(customCandidate);

            if (customPlace != null)
                {
                    // Removed before the history swap, so tryFixUserPlaceId now turns the old user
                    // place back into its candidate.
                    userPlaces.remove(customCandidate);
                    
                    // Reverses what addUserPlace did: history entries for the user place are
                    // switched back to the plain candidate.
                    boolean histPlacesChanged = replaceHistPlace(customPlace, customCandidate);
                    
                    // Routes that touched only this place's point lose their last reference and
                    // are dropped.
                    checkLocPaths();
                    
                    flushAsync(histPlacesChanged, true, true, false);
                    
                    // Shows a long toast with the place name in place of the "^value^" marker in
                    // the string resource.
                    Toast.makeText(context, context.getString(R$string.fd_detail_user_place_was_deleted).replace("^value^", customPlace.getName()), Toast.LENGTH_LONG).show();
                }
        }
    

    public synchronized void addLocPaths(List<? extends LocPath> locPathList)
        {
            // Pruning happens before inserting, so the new paths are kept even when no history or
            // user place yet uses their points.
            checkLocPaths();
            
            for (LocPath locPath : locPathList)
                {
                    LocPath savedLocPath = locPaths.get(locPath.getOrigDest());                    
                    // A stored path with a polyline is not replaced by one without; in every other
                    // case the incoming path wins.
                    if (savedLocPath != null && savedLocPath.hasPolyline() && !locPath.hasPolyline()) continue;
                    
                    locPaths.put(locPath.getOrigDest(), locPath);
                }
            // Neither flag is set, so the file is written but no broadcast is sent.
            flushAsync(false, false, true, false);
        }

    /**************************************************************************/
    /**************************************************************************/

    private void addHistPlaces(List<? extends HistPlace> histPlaces)
        {
            // Builds the new history with incoming places first and older ones after, tracking
            // seen places by id in one set shared by both passes.
            ImmutableList.Builder<HistPlace> newHistPlacesBuilder = ImmutableList.builder();
            Set<HistPlace> containsNewHistPlaces = new HashSet<>();
            Set<String> newTtIdents = new HashSet<>();
            
            for (HistPlace histPlace : histPlaces)
                {
                    // Unnamed places are never stored, repeats within the incoming list are
                    // skipped, and an entry is accepted while the set holds 64 or fewer, so at
                    // most 65 places end up in the list.
                    if (canAddHistPlace(histPlace.getPlaceId())
                            && !containsNewHistPlaces.contains(histPlace)
                            && containsNewHistPlaces.size() <= 64)
                        {
                            containsNewHistPlaces.add(histPlace);
                            newHistPlacesBuilder.add(histPlace);
                            newTtIdents.addAll(histPlace.getTtIdents());
                        }
                }
            
            // older places sharing a tt ident with the new ones are limited to the first 20
            int histIndex = 0;
            for (HistPlace histPlace : this.histPlaces)
                {
                    // An older place that also appears among the incoming ones is skipped here, so
                    // the incoming copy with its newer data replaces it.
                    if (!containsNewHistPlaces.contains(histPlace) && containsNewHistPlaces.size() <= 64)
                        {
                            // The place is marked seen before the limit check below, so an older
                            // place dropped by that limit still counts toward the 65 cap.
                            containsNewHistPlaces.add(histPlace);
                            
                            boolean ttIdentsMatches = false;
                            
                            for (String ttIdent : histPlace.getTtIdents())
                                {
                                    if (newTtIdents.contains(ttIdent))
                                        {
                                            ttIdentsMatches = true;
                                            break;
                                        }
                                }
                            
                            if (ttIdentsMatches)
                                {
                                    // Only older places that share an ident with the incoming ones
                                    // are counted. The 21st such place and any after it are
                                    // dropped, while places with no shared ident are kept whatever
                                    // their number.
                                    if (histIndex++ >= 20)
                                        {
                                            continue;
                                        }
                                }
                            
                            newHistPlacesBuilder.add(histPlace);
                        }
                }

            // The list and its index are replaced together, then routes no longer touched by any
            // custom place are pruned.
            this.histPlaces = newHistPlacesBuilder.build();
            this.rebuildMapHistPlaces();
            
            checkLocPaths();
            
            // The parameter of this method has the same name as the field, so this loop walks the
            // incoming list, including entries the filters above rejected.
            for (HistPlace histPlace : histPlaces)
                {
                    UserPlace userPlace = null;
                    
                    if (histPlace.getPlaceId() instanceof CustomPlaces$IUserPlace)
                        {
                            userPlace = userPlaces.get(((CustomPlaces$IUserPlace)histPlace.getPlaceId()).getOrigPlace());
                        }
                    
                    if (userPlace != null)
                        {
                            // An incoming user place that is still stored gets the idents of its
                            // history entry; clone also gives it a fresh timestamp.
                            userPlaces.put(userPlace.getOrigPlace(), userPlace.clone(histPlace.getTtIdents()));
                        }
                }
            
            flushAsync(true, false, true, false);
        }
    
    private boolean canAddHistPlace(CmnPlaces$IPlaceId placeId)
        {
            // Only unnamed places are refused.
            return !(placeId instanceof CustomPlaces$UnnamedPlace);
        }
    
    private boolean replaceHistPlace(CmnPlaces$IPlaceId oldPlaceId, CmnPlaces$IPlaceDesc newPlaceDesc)
        {            
            boolean contains = false;
            
            // When the old id is not in history, the list is left alone and false is returned, but
            // FjParamsDb is still told below.
            if (mapHistPlaces.containsKey(oldPlaceId))
                {
                    Builder<HistPlace> histPlacesUpdatedBuilder = ImmutableList.builder();
                    Collection<HistPlace> histPlacesUpdated = new ArrayList<>();
                    long curTime = System.currentTimeMillis();
                    
                    for (HistPlace item : histPlaces)
                        {
                            if (EqualsUtils.equalsCheckNull(item.getPlaceId(), oldPlaceId))
                                {
                                    // Each match becomes an entry for the new place at the front,
                                    // stamped 10 ms earlier than the one before it: now-10, then
                                    // now-20. The others follow in their old order.
                                    curTime -= 10;
                                    histPlacesUpdatedBuilder.add(new HistPlace(newPlaceDesc.getPlaceId(), newPlaceDesc.getTtIdents(gct), newPlaceDesc.getName(gct), curTime, newPlaceDesc.getOptStationId()));
                                }
                            else
                                {
                                    histPlacesUpdated.add(item);
                                }
                        }
                    
                    histPlacesUpdatedBuilder.addAll(histPlacesUpdated);
                    
                    this.histPlaces = histPlacesUpdatedBuilder.build();
                    this.rebuildMapHistPlaces();
                    
                    contains = true;
                }
            
            // Saved trip parameters get the same replacement whether or not history held the old
            // id.
            gct.getFjParamsDb().replacePlace(oldPlaceId, newPlaceDesc);
            
            return contains;
        }
    

    
    private ImmutableList<CmnPlaces$IPlaceId> generateHistPlaces()
        {
            // Maps each history entry to its autocomplete id and keeps the first occurrence, so
            // two places that share a station appear once, at the position of the newer one.
            Builder<CmnPlaces$IPlaceId> acUniqueBuilder = ImmutableList.builder();
            Set<CmnPlaces$IPlaceId> acUnique = new HashSet<>();
            
            for (HistPlace place : histPlaces)
                {
                    CmnPlaces$IPlaceId acPlaceId = place.getPlaceIdForAc();
                    if (!acUnique.contains(acPlaceId))
                        {
                            acUnique.add(acPlaceId);
                            acUniqueBuilder.add(acPlaceId);
                        }
                }
            
            return acUniqueBuilder.build();
        }
    
    private ImmutableList<CmnPlaces$IPlaceId> generateHistPlacesOpposite(CmnPlaces$IPlaceId otherPlaceId)
        {
            HashSet<CmnPlaces$IPlaceId> acUnique = new HashSet<>();
            Builder<CmnPlaces$IPlaceId> builderAcUnique = ImmutableList.builder();
           
            // Favourite and history trip parameters are merged and then sorted together.
            ArrayList<FjParamsDb.SavedFjParam> allFjParams = new ArrayList<>(gct.getFjParamsDb().getFavItems());
            allFjParams.addAll(gct.getFjParamsDb().getHistItems());
            // Sorts by last use, newest first. Collections.sort is stable, so parameters used at
            // the same moment keep favourites ahead of history items.
            Collections.sort(allFjParams, new Comparator<FjParamsDb.SavedFjParam>() {
                @Override
                public int compare(SavedFjParam lhs, SavedFjParam rhs)
                    {
                        if (lhs.getLastTimeUsed() != rhs.getLastTimeUsed()) return lhs.getLastTimeUsed() > rhs.getLastTimeUsed() ? -1 : 1;
                        return 0;
                    }
            });
            
            for (FjParamsDb.SavedFjParam fjParam : allFjParams)
                {
                    final FjCommonClasses$FjPathInfo pi = fjParam.getParam().getPathInfo();
                    
                    boolean iterSubitems = false;
                    // Finds out whether this trip mentions the opposite place, either as a place
                    // id or as a station id; the inner break ends the group loop through the
                    // iterSubitems check.
                    for (int gi = 0; !iterSubitems && gi < pi.getPlaceGroupCount(); gi++)
                        {
                            final FjCommonClasses$PlaceGroup pg = pi.getPlaceGroupAt(gi);
                            for (int placeInd = 0; placeInd < pg.getPlaces().size(); placeInd++)
                                {
                                    if (EqualsUtils.equalsCheckNull(pg.getPlaces().get(placeInd).getPlaceId(), otherPlaceId) || EqualsUtils.equalsCheckNull(pg.getPlaces().get(placeInd).getOptStationId(), otherPlaceId))
                                        {
                                            iterSubitems = true;
                                            break;
                                        }
                                }
                        }
                    
                    // Places from trips that include the opposite place are collected first: from,
                    // to, then every group place, with newer trips ahead of older ones.
                    if (iterSubitems)
                        {
                            generateHistPlacesOpposite_Iter(otherPlaceId, pi.getPlaceGroupFrom().getPlaces().get(0).getPlaceId(), acUnique, builderAcUnique);
                            generateHistPlacesOpposite_Iter(otherPlaceId, pi.getPlaceGroupTo().getPlaces().get(0).getPlaceId(), acUnique, builderAcUnique);
                            
                            for (int gi = 0; gi < pi.getPlaceGroupCount(); gi++)
                                {
                                    final FjCommonClasses$PlaceGroup pg = pi.getPlaceGroupAt(gi);
                                    
                                    for (int placeInd = 0; placeInd < pg.getPlaces().size(); placeInd++)
                                        {
                                            generateHistPlacesOpposite_Iter(otherPlaceId, pg.getPlaces().get(placeInd).getPlaceId(), acUnique, builderAcUnique);
                                        }
                                }
                        }
                }
            
            // The rest of history follows in its own order; entries already added are skipped by
            // the shared set.
            for (HistPlace histPlace : histPlaces)
                {
                    generateHistPlacesOpposite_Iter(otherPlaceId, histPlace.getPlaceId(), acUnique, builderAcUnique);
                }
            
            return builderAcUnique.build();
        }
    
    private void generateHistPlacesOpposite_Iter(CmnPlaces$IPlaceId otherPlaceId, CmnPlaces$IPlaceId testPlaceId, HashSet<CmnPlaces$IPlaceId> acUnique, Builder<CmnPlaces$IPlaceId> builderAcUnique)
        {
            // Null ids and the opposite place itself are never offered.
            if (testPlaceId == null || EqualsUtils.equalsCheckNull(testPlaceId, otherPlaceId)) return;
            
            // Only places still in history are offered, so trip places the user never kept in
            // history are left out.
            HistPlace histPlace = mapHistPlaces.get(testPlaceId);
            if (histPlace != null)
                {
                    // Converted to the autocomplete id before deduplicating, matching
                    // generateHistPlaces.
                    CmnPlaces$IPlaceId acPlaceId = histPlace.getPlaceIdForAc();
                    if (!acUnique.contains(acPlaceId))
                        {
                            acUnique.add(acPlaceId);
                            builderAcUnique.add(acPlaceId);
                        }
                }
        }
    
    private void checkLocPaths()
        {
            // Collects every valid point that history custom places or user places refer to.
            HashSet<LocPoint> usedPoints = new HashSet<>();
            
            for (HistPlace place : histPlaces)
                {
                    if (place.getPlaceId().getPlaceType() == CmnPlaces$PlaceType.CUSTOM_PLACE)
                        {
                            // LocPoint.INVALID is the fallback when the place has no location, and
                            // isValid then keeps it out of the set.
                            LocPoint lp = ((CmnPlaces$ICustomPlace)place.getPlaceId()).getLocPoint(LocPoint.INVALID);
                            if (lp.isValid()) usedPoints.add(lp);
                        }
                }

            for (UserPlace userPlace : userPlaces.values())
                {
                    if (userPlace.getLocPoint().isValid()) usedPoints.add(userPlace.getLocPoint());
                }
            
            Iterator<Map.Entry<LocPointCouple, LocPath>> iter = locPaths.entrySet().iterator();
            while (iter.hasNext())
                {
                    Map.Entry<LocPointCouple, LocPath> cur = iter.next();
                    // A path is dropped only when neither endpoint is used. A path from home to a
                    // random point stays while home is referenced, and goes once both endpoints
                    // are unused.
                    if (!usedPoints.contains(cur.getKey().getPoint1()) && !usedPoints.contains(cur.getKey().getPoint2()))
                        {
                            iter.remove();
                        }
                }
        }
    
    private void rebuildMapHistPlaces()
        {
            mapHistPlaces.clear();
            // If two entries shared a place id the later one would win; addHistPlaces removes such
            // duplicates before the list is built.
            for (HistPlace histPlace : histPlaces) mapHistPlaces.put(histPlace.getPlaceId(), histPlace);
        }

    public Object getLock()
        {
            // Returns the instance itself, the monitor of every synchronized method here, so
            // external code holding it blocks all of them.
            return this;
        }
    
    /**
     * Base for listeners of PlacesDb changes; subclasses implement the callback, and the three
     * flags travel as intent extras.
     */
    public static abstract class OnPlacesDbChangedReceiver extends BaseBroadcastReceivers$BaseLocalReceiverProt
        {
            /**
             * The action name comes from the class name, so sender and receiver agree without a
             * shared constant.
             */
            private static final String ACTION = OnPlacesDbChangedReceiver.class.getName() + ".ACTION";
            public OnPlacesDbChangedReceiver()
                {
                    super(ACTION);
                }
            public boolean register(Context context, final boolean fillNow)
                {
                    // With fillNow, a successful registration calls the callback at once with
                    // history and user places marked changed and the sync flag false, so a new
                    // listener can fill itself without waiting for a broadcast.
                    final boolean ret = super.register(context);
                    if (ret && fillNow)
                        {
                            onPlacesDbChangedReceiver(true, true, false);
                        }
                    return ret;
                }

            public abstract void onPlacesDbChangedReceiver(boolean histPlacesChanged, boolean userPlacesChanged, boolean firstHistPlaceSynced);

            @Override
            public void onReceiveRegistered(Context context, Intent intent)
                {
                    // Missing extras read as false; the keys must match those in sendBroadcast.
                    onPlacesDbChangedReceiver(intent.getBooleanExtra("histPlacesChanged", false), intent.getBooleanExtra("userPlacesChanged", false), intent.getBooleanExtra("firstHistPlaceSynced", false));
                }
            public static void sendBroadcast(Context context, boolean histPlacesChanged, boolean userPlacesChanged, boolean firstHistPlaceSynced)
                {
                    // The extra keys here are the ones onReceiveRegistered reads.
                    BaseBroadcastReceivers$BaseLocalReceiverProt.sendBroadcast(context, new Intent(ACTION).putExtra("histPlacesChanged", histPlacesChanged).putExtra("userPlacesChanged", userPlacesChanged).putExtra("firstHistPlaceSynced", firstHistPlaceSynced));
                }
        }
}
