/*
 * Plans a walking route through optional waypoints with a directions web service and decodes each
 * step's encoded polyline into path points that carry a running distance and a bearing. It then
 * fetches elevation samples along the route for an altitude view. As the caller reports the
 * distance covered, the class places the runner on the path by interpolation and sends the trail
 * passed so far to a listener. It can also ask for a street view image facing the bearing and
 * derive a ride load from the slope ahead. The distance, load and altitude methods read the path
 * points, elevation samples and altitude view that getDirection or applyFavoriteRoute fill in, so
 * one of those must succeed first.
 */
package com.zendavex.iworldphone.iroute;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.zendavex.iworldphone.R;
import com.zendavex.iworldphone.utils.PreferenceHelper;
import com.zendavex.iworldphone.utils.RouteFavorite;
import com.zendavex.iworldphone.utils.UnitGod;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADMapUtility {
	/**
	 * Metres the runner must move past the last sent trail segment before updateCurrentDistance
	 * sends a new one.
	 */
	private static final double MIN_UPDATE_DISTANCE = 33.29999923706055;
	/**
	 * Route points in travel order; each holds its distance in metres from the first point and its
	 * bearing toward the next point.
	 */
	private ArrayList<ADPathPoint> mPathPoints = new ArrayList<ADPathPoint>();
	/**
	 * Elevation samples in order, each with its distance in metres from the first sample; filled
	 * by drawchart or by a favorite route.
	 */
	private ArrayList<ADElevationPoint> mElevationPoints = new ArrayList<ADElevationPoint>();
	private double mTotalDistanceInMeter;
	private ADMapUtilityListener mListener = null;
	private ADAltitudeView mADAltitudeView;
	private double mTotalDistanceInUserUnit;
	private String mUserUnit;
	/**
	 * Client used only for street view requests; route and elevation requests create their own
	 * clients.
	 */
	AsyncHttpClient mAsyncHttpClinet = new AsyncHttpClient();
	/**
	 * True while a street view request is in flight; it is read and changed only under the class
	 * lock, so at most one request runs across all instances.
	 */
	boolean bRequesting = false;
	boolean bShouldRequestStreetView = false;
	/**
	 * Metres at which the last trail segment was sent to the listener; reset to 0 when the
	 * reported distance goes backwards.
	 */
	double mLastUpdateDistance = 0;
	/**
	 * Metres at which calcCurrentLoad last computed a load; starting at 0 means calls within 90%
	 * of one interval from the start return -1.
	 */
	double mLastUpdateLoadDistance = 0;
	private int mStreetViewWidth, mStreetViewHeight;
	Context mAppContext;

	/**
	 * Scales the street view size so its longer side is 640 and the aspect ratio is kept, e.g.
	 * 1080x1920 becomes 360x640; equal sides take the width branch.
	 */
	public ADMapUtility(Context context, ADMapUtilityListener listener, int streetViewWidth, int streetViewHeight) {
		mAppContext = context;
		mListener = listener;
		int maxVal = Math.max(streetViewWidth, streetViewHeight);
		int newStreetViewWidth, newStreetHeight;
		if(maxVal == streetViewWidth){
			newStreetViewWidth = 640;
			newStreetHeight = (int) (streetViewHeight * 640 / (double) streetViewWidth);
		}else{
			newStreetHeight = 640;
			newStreetViewWidth = (int) (streetViewWidth * 640 / (double) streetViewHeight);
		}
		mStreetViewWidth = newStreetViewWidth;
		mStreetViewHeight = newStreetHeight;
	}

	/**
	 * Recomputes the street view size with the same longer-side-640 scaling as the constructor,
	 * e.g. 800x600 becomes 640x480.
	 */
	public void setSize(int width, int height){
		int maxVal = Math.max(width, height);
		int newStreetViewWidth, newStreetHeight;
		if(maxVal == width){
			newStreetViewWidth = 640;
			newStreetHeight = (int) (height * 640 / (double) width);
		}else{
			newStreetHeight = 640;
			newStreetViewWidth = (int) (width * 640 / (double) height);
		}
		mStreetViewWidth = newStreetViewWidth;
		mStreetViewHeight = newStreetHeight;
	}

	/**
	 * Decodes the encoded polyline format: each coordinate is a run of 5-bit chunks; every chunk
	 * is offset by 63 and has bit 0x20 set while more chunks follow. Latitude and longitude are
	 * deltas from the previous point, in units of 1e-5 degree.
	 */
	private List<ADPathPoint> decodePolylines(String poly) {
		int len = poly.length();
		int index = 0;
		int lat = 0, lng = 0;
		List<ADPathPoint> decoded_points = new ArrayList<ADPathPoint>();
		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// Removing the offset of 63 gives the chunk; its low five bits are data, shifted
				// into place five bits at a time.
				b = poly.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The low bit carries the sign: result 4 gives 2, while result 5 gives ~2, which is
			// -3.
			int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = poly.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// The running integer sums become degrees, e.g. 3850000 becomes 38.5.
			LatLng latLng = new LatLng(((double) lat / 1E5), ((double) lng / 1E5));
			ADPathPoint pathPoint = new ADPathPoint();
			pathPoint.setLatLng(latLng);
			decoded_points.add(pathPoint);
		}
		return decoded_points;
	}

	/**
	 * Rejects a trip whose straight-line length is over the limit, then requests walking
	 * directions and fills the path points. On success it reports the path to the listener,
	 * attaches the altitude view and fetches elevation samples along the route.
	 */
	public void getDirection(final Context context, LatLng start, LatLng stop, final List<LatLng> array_waypoints, final ADAltitudeView altitude_view) {
		final ADAltitudeView f_view = altitude_view;
		final LatLng f_start = start;
		final LatLng f_stop = stop;
		final PreferenceHelper ph = PreferenceHelper.getInstance();
		// Straight-line metres become kilometres, then miles when the user is not metric, so the
		// limit below is in the user's unit.
		double straight_distance = calculateDistance(start, stop) / 1000.0;
		if(!ph.isMetric()){
			straight_distance /= UnitGod.MILE_LENGTH;
		}
		if (straight_distance > 99.9) {
			String unit = "";
			if (ph.isMetric()) {
				unit = "kilometres";
			} else {
				unit = "miles";
			}
			Toast.makeText(context, String.format("The distance limit is 99 %s", unit), Toast.LENGTH_SHORT).show();
		} else {
			final ProgressDialog dialog = ProgressDialog.show(context, null, "Loading...");
			dialog.show();
			// Decoding appends to the path points, so the previous route is dropped here;
			// elevation samples are cleared later by drawchart.
			mPathPoints.clear();
			mTotalDistanceInMeter = 0;
			mTotalDistanceInUserUnit = 0;

			String way_points = null;
			for(LatLng coord : array_waypoints){
				if(way_points == null){
					way_points = "optimize:true";
				}
				// Builds "optimize:true|lat,lng|lat,lng..."; Locale.ENGLISH keeps a decimal point
				// in the numbers.
				way_points = String.format(Locale.ENGLISH, "%s|%f,%f", way_points, coord.latitude, coord.longitude);
			}

			RequestParams params = new RequestParams();
			params.put("origin", String.format(Locale.ENGLISH, "%f,%f", start.latitude, start.longitude));
			params.put("destination", String.format(Locale.ENGLISH, "%f,%f", stop.latitude, stop.longitude));
			params.put("mode", "walking");
			if(way_points != null){
				params.put("waypoints", way_points);
			}
			params.put("sensor", "false");
			Log.e("params", params.toString());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get("http://maps.googleapis.com/maps/api/directions/json", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("jsonObject", jsonObject.toString());
					try {
						String status = jsonObject.getString("status");
						if(status.equalsIgnoreCase("ok")){
							JSONArray array_routes = jsonObject.getJSONArray("routes");
							// only the first route is used
							if(array_routes.length() > 0){
								JSONObject route = array_routes.getJSONObject(0);
								JSONArray array_legs = route.getJSONArray("legs");
								if (array_legs.length() > 0) {
									ArrayList<LatLng> poly_lines = new ArrayList<LatLng>();
									for(int leg_index = 0; leg_index < array_legs.length(); leg_index += 1){
										JSONObject leg = array_legs.getJSONObject(leg_index);
										JSONArray array_steps = leg.getJSONArray("steps");
										int stepLength = array_steps.length();
										for (int step_index = 0; step_index < stepLength; step_index++) {
											JSONObject step = array_steps.getJSONObject(step_index);
											JSONObject polyline = step.getJSONObject("polyline");
											String polylineString = polyline.getString("points");
											List<ADPathPoint> list = decodePolylines(polylineString);
											mPathPoints.addAll(list);
											// Keeps the first point of every step except the very
											// first one, which is the origin. These points become
											// the middle of the elevation path between start and
											// stop.
											if(leg_index + step_index != 0){
												poly_lines.add(list.get(0).getLatLng());
											}
										}
									}

									// calculate the distance and degree
									double distance_sum_in_meter = 0;
									int path_point_size = mPathPoints.size();
									// Each point after the first gets the running sum of segment
									// lengths, e.g. points 100 m and 150 m apart get 0, 100 and
									// 250. Each point's bearing points to the next point; the last
									// point reuses the bearing from its predecessor.
									mPathPoints.get(0).setDistance(0);
									for (int i = 0; i < path_point_size; i += 1) {
										LatLng coordinate_curr = mPathPoints.get(i).getLatLng();
										if (i == path_point_size - 1) {
											LatLng coordinate_prev = mPathPoints.get(i - 1).getLatLng();
											double degree = calculateBearing(coordinate_prev, coordinate_curr);
											mPathPoints.get(i).setDegree(degree);
										} else {
											LatLng coordinate_next = mPathPoints.get(i + 1).getLatLng();
											double distance = calculateDistance(coordinate_curr, coordinate_next);
											distance_sum_in_meter += distance;
											mPathPoints.get(i + 1).setDistance(distance_sum_in_meter);
											double degree = calculateBearing(coordinate_curr, coordinate_next);
											mPathPoints.get(i).setDegree(degree);
										}
									}

									double distance = distance_sum_in_meter / 1000.0;
									if (!ph.isMetric()) {
										distance /= UnitGod.MILE_LENGTH;
									}
									// Checks the real route length against the same limit, since
									// walking routes are longer than the straight line.
									if (distance > 99.9) {
										String unit = "";
										if (ph.isMetric()) {
											unit = "kilometres";
										} else {
											unit = "miles";
										}
										Toast.makeText(context, String.format("The distance limit is 99 %s", unit), Toast.LENGTH_SHORT).show();
									} else if (mListener != null) {
										List<LatLng> list = new ArrayList<LatLng>();
										for (ADPathPoint pathPoint : mPathPoints) {
											LatLng latlng = pathPoint.getLatLng();
											list.add(latlng);
										}
										mTotalDistanceInMeter = distance_sum_in_meter;
										mTotalDistanceInUserUnit = distance;
										mListener.onMapUtilityGetDirectionPath(distance, list);
										mADAltitudeView = f_view;
										JSONParser jParser = new JSONParser();
										// Sample count is the route length in user units times
										// ten, truncated, e.g. 2.35 gives 23 samples.
										String path_elevation = makeElevationURL(f_start, f_stop, poly_lines, (int)(mTotalDistanceInUserUnit * 10));
										String json = jParser.getJSONFromUrl(path_elevation);
										drawchart(json);

									}
								}
							}
						}else{
							Toast.makeText(context, "No route found", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The dialog is dismissed whatever the status, including after a JSON error.
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
				}

				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					e.printStackTrace();
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
				}
			});
		}
	}

	public void shouldRequestStreetView(boolean shouldRequest){
		bShouldRequestStreetView = shouldRequest;
	}

	/**
	 * Does nothing unless street view is enabled or while another request is running. The returned
	 * JPEG is decoded and handed to the listener.
	 */
	private void getStreetViewRequset(LatLng latlng, double degree) {
		if(bShouldRequestStreetView){
			// The check and the set happen under one lock, so two callers cannot both start a
			// request.
			synchronized(ADMapUtility.class){
				if(bRequesting) return;
				else bRequesting = true;
			}
			RequestParams params = new RequestParams();
			params.put("size", String.format(Locale.ENGLISH, "%dx%d", mStreetViewWidth, mStreetViewHeight));
			params.put("location", String.format(Locale.ENGLISH, "%f,%f", latlng.latitude, latlng.longitude));
			// The heading is the bearing of the path segment, so the image faces the direction of
			// travel.
			params.put("heading", String.format(Locale.ENGLISH, "%f", degree));
			params.put("sensor", "false");
			params.put("key", mAppContext.getResources().getString(R.string.google_map_appdevice_key));
			String[] allowedTypes = new String[] { "image/jpeg" };
			mAsyncHttpClinet.get("http://maps.googleapis.com/maps/api/streetview", params, new BinaryHttpResponseHandler(allowedTypes) {
				@Override
				public void onSuccess(byte[] fileData) {
					try{
						Bitmap image = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
						if(mListener != null){
							mListener.onMapUtilityGetStreetView(image);
						}
					}catch(Exception e){

					}finally{
						// Clearing the flag in finally lets new requests start even if decoding or
						// the listener throws.
						synchronized(ADMapUtility.class){
							bRequesting = false;
						}
					}
				}

				@Override
				public void onFailure(Throwable e, byte[] imageData) {
					synchronized(ADMapUtility.class){
						bRequesting = false;
					}
				}
			});
		}
	}

	/**
	 * Returns metres between two coordinates as computed by Location.distanceTo.
	 */
	private static double calculateDistance(LatLng start, LatLng stop) {
		Location loc_prev = new Location("");
		loc_prev.setLatitude(start.latitude);
		loc_prev.setLongitude(start.longitude);
		Location loc_next = new Location("");
		loc_next.setLatitude(stop.latitude);
		loc_next.setLongitude(stop.longitude);
		return loc_prev.distanceTo(loc_next);
	}

	/**
	 * Returns the initial bearing in degrees from the first coordinate to the second, using
	 * Location.bearingTo.
	 */
	private static double calculateBearing(LatLng latlng_curr, LatLng latlng_next) {
		Location loc_prev = new Location("");
		loc_prev.setLatitude(latlng_curr.latitude);
		loc_prev.setLongitude(latlng_curr.longitude);
		Location loc_next = new Location("");
		loc_next.setLatitude(latlng_next.latitude);
		loc_next.setLongitude(latlng_next.longitude);
		return loc_prev.bearingTo(loc_next);
	}

	/**
	 * @param distance The distance given in meters
	 * @return -1 if failed. else the index of point
	 */
	private int getBasePathPointIndex(double distance){
		// Finds the segment whose start is at or before the distance and whose end is past it. For
		// points at 0, 100 and 250 m, 120 gives 1, while 300 or -5 give the last index 2; only an
		// empty path gives -1.
		int index = -1;
		int size = mPathPoints.size();
		for(int i = 0; i< size; i+=1){
			if(i == size - 1 || (mPathPoints.get(i).getDistance() <= distance && mPathPoints.get(i + 1).getDistance() > distance)){
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * @param distance The distance given in meters
	 * @return The location of runner
	 */
	private LatLng getRunnerLocation(int baseIndex, double distance){
		// Interpolates latitude and longitude linearly by distance. Between points at 100 m and
		// 250 m, 130 m lies 0.2 of the way along. The last index returns the last point; an index
		// whose segment does not hold the distance returns null.
		LatLng runnerCoord = null;
		int size = mPathPoints.size();
		if (baseIndex == size - 1) {
			runnerCoord = mPathPoints.get(baseIndex).getLatLng();
		} else if (mPathPoints.get(baseIndex).getDistance() <= distance && mPathPoints.get(baseIndex + 1).getDistance() > distance) {
			double distance_start = mPathPoints.get(baseIndex).getDistance();
			double distance_stop = mPathPoints.get(baseIndex + 1).getDistance();
			LatLng coord_start = mPathPoints.get(baseIndex).getLatLng();
			LatLng coord_stop = mPathPoints.get(baseIndex + 1).getLatLng();
			double real_lat = coord_start.latitude + (distance - distance_start) * (coord_stop.latitude - coord_start.latitude) / (distance_stop - distance_start);
			double real_lng = coord_start.longitude + (distance - distance_start) * (coord_stop.longitude - coord_start.longitude) / (distance_stop - distance_start);
			runnerCoord = new LatLng(real_lat, real_lng);
		}
		return runnerCoord;
	}

	public void updateCurrentDistance(double distance) {
		// The value from forceMetric is scaled by 1000 into the metres that the path point
		// distances use.
		double distance_in_meter = UnitGod.forceMetric(distance) * 1000.0;
		int baseIndex = getBasePathPointIndex(distance_in_meter);
		LatLng runnerCoord = getRunnerLocation(baseIndex, distance_in_meter);
		// The street view is requested before the trail check, on every call.
		getStreetViewRequset(runnerCoord, mPathPoints.get(baseIndex).getDegree());
		// distance went backwards, restart the passed path
		if(mLastUpdateDistance > distance_in_meter){
			mLastUpdateDistance = 0.0;
		}
		ADPathPoint final_point = mPathPoints.get(mPathPoints.size() - 1);
		List<LatLng> list = new ArrayList<LatLng>();
		// A segment is sent once the runner is more than MIN_UPDATE_DISTANCE past the last one, or
		// within 1 m of the route end. Otherwise the listener gets only the position and an empty
		// list.
		if(distance_in_meter - mLastUpdateDistance > MIN_UPDATE_DISTANCE || distance_in_meter >= final_point.getDistance() - 1.0){
			// The segment runs from the start of the path segment holding the last sent distance,
			// through every path point up to the current segment, to the runner's position.
			int lastPassIndex = getBasePathPointIndex(mLastUpdateDistance);
			ADPathPoint last_point = mPathPoints.get(lastPassIndex);
			LatLng last_location = last_point.getLatLng();
			list.add(last_location);
			for (int i = lastPassIndex + 1; i <= baseIndex; i += 1) {
				ADPathPoint pp = mPathPoints.get(i);
				list.add(pp.getLatLng());
			}
			list.add(runnerCoord);
			mLastUpdateDistance = distance_in_meter;
		}
		if (mListener != null) {
			mListener.onMapUtilityGetLocation(runnerCoord, list);
		}
	}

	public double getTotalDistance() {
		return mTotalDistanceInUserUnit;
	}

	/**
	 * Converts the distance to metres and moves the altitude view's marker; the view must already
	 * be attached.
	 */
	public void setInclineDot(double current_distance) {
		double distance_in_meter = UnitGod.forceMetric(current_distance) * 1000;
		mADAltitudeView.setCurrentDistance(distance_in_meter);
	}

	public int getAltitude(){
		return mADAltitudeView.getAltitude();
	}

	public int getPrevAltitude(){
		return mADAltitudeView.getPrevAltitude();
	}

	/** gets the power (load), depending on the difference in altitude
	 * @param distance_every_x_meter -    The load is calculated every this much distance
	 * @param climb_in_200_meter_distance The number of meter climbed in 200 meter distance
	 * */
	public int calcCurrentLoad(double current_distance, int max_ride_load, int init_ride_load, double distance_every_x_meter, double climb_in_200_meter_distance) {
		double distance_in_meter = UnitGod.forceMetric(current_distance) * 1000.0;
		int payload;
		if (mLastUpdateLoadDistance >= 0 && (distance_in_meter - mLastUpdateLoadDistance < distance_every_x_meter * 0.9)) { // not to set too often
			payload = -1;
		} else {
			mLastUpdateLoadDistance = distance_in_meter;
			ADElevationPoint pre_elevation_point = null;
			ADElevationPoint curr_elevation_point = null;
			ADElevationPoint next_elevation_point = null;

			// Finds the first sample at or past the rider, or the last sample if none is. The
			// sample just before it is kept as the previous one.
			for (ADElevationPoint elevation_point : mElevationPoints) {
				if (elevation_point.getDistance() >= distance_in_meter) {
					curr_elevation_point = elevation_point;
					break;
				}
				pre_elevation_point = elevation_point;
				curr_elevation_point = elevation_point;
			}

			// Finds the first sample at least one interval ahead of the rider, or the last sample
			// if none is.
			for (ADElevationPoint elevation_point : mElevationPoints) {
				if (elevation_point.getDistance() >= distance_in_meter + distance_every_x_meter) {
					next_elevation_point = elevation_point;
					break;
				}
				next_elevation_point = elevation_point;
			}

			// If the sample before the current one is at least as high as the sample ahead, the
			// ground is not rising and the base load is returned. At index 0 the first two samples
			// are compared instead.
			int index = mElevationPoints.indexOf(curr_elevation_point);
			if (index > 0) {
				ADElevationPoint candidate_pre = mElevationPoints.get(index - 1);
				if (candidate_pre.getElevation() >= next_elevation_point.getElevation()) {
					return init_ride_load;
				}
			} else if (index == 0 && mElevationPoints.size() >= 2) {
				ADElevationPoint candidate_pre = curr_elevation_point;
				ADElevationPoint candidate_post = mElevationPoints.get(1);
				if (candidate_pre.getElevation() >= candidate_post.getElevation()) {
					return init_ride_load;
				}
				pre_elevation_point = candidate_pre;
			}

			// With no elevation samples, or one ahead of the rider, there is no climb: the base load.
			if (pre_elevation_point == null) {
				return init_ride_load;
			}

			// The measured span may differ from the interval, so the climb is rescaled to one
			// interval. Example: previous sample at 900 m and 50 m high, next at 1300 m and 58 m,
			// 200 m interval: factor 2 and climb 4. With climb_in_200_meter_distance 2, the load
			// is 4/2 + 1 = 3, clamped to between init and max, then truncated.
			double real_distance_every_x_meter = Math.abs(pre_elevation_point.getDistance() - next_elevation_point.getDistance());
			double division_factor = real_distance_every_x_meter / distance_every_x_meter;
			if(division_factor != 0.0){
				double elevation_change = next_elevation_point.getElevation() - pre_elevation_point.getElevation();
				double climb_per_200_meter = elevation_change / division_factor; // climb_per_200_meter might be negative

				double ride_load = climb_per_200_meter / climb_in_200_meter_distance + 1;
				if (ride_load > max_ride_load) {
					ride_load = max_ride_load;
				}
				if (ride_load < init_ride_load) {
					ride_load = init_ride_load;
				}
				payload = (int) ride_load;
			}else{
				// Previous and next samples at the same distance would divide by zero, so the base
				// load is used.
				payload = init_ride_load;
			}
		}
		return payload;
	}

	public int getRange() {
		return mADAltitudeView.getRange();
	}

	public int getMinValue() {
		return mADAltitudeView.getMinValue();
	}

	public int getAltitudeListSize() {
		return mADAltitudeView.getListSize();
	}

	/**
	 * Keeps the user unit here and passes the odometer unit to the altitude view, which must
	 * already be attached.
	 */
	public void setUnit(String unitforwarodometer, String userUnit) {
		mUserUnit = userUnit;
		mADAltitudeView.setUnit(unitforwarodometer);
	}

	/**
	 * Bundles the route length in metres, the altitude view's elevation extremes and the current
	 * path and elevation lists into a favorite.
	 */
	public RouteFavorite packCurrentPath() {
		RouteFavorite fav = new RouteFavorite();
		fav.setTotalDistance(mTotalDistanceInMeter);
		fav.setMaxElevation(mADAltitudeView.getMaxElevation());
		fav.setMinElevation(mADAltitudeView.getMinElevation());
		fav.setPathPoints(mPathPoints);
		fav.setElevationPoints(mElevationPoints);
		return fav;
	}

	/**
	 * Replaces the path and elevation samples with the favorite's, converts its metre total to the
	 * user unit, and reports the path as getDirection does. Start and stop are reported only with
	 * at least two path points. The altitude view is replaced and filled only when a listener is
	 * set.
	 */
	public void applyFavoriteRoute(RouteFavorite favorite, ADAltitudeView altitude_view) {
		PreferenceHelper ph = PreferenceHelper.getInstance();
		mPathPoints.clear();
		mElevationPoints.clear();
		mPathPoints.addAll(favorite.getPathPoints());
		mElevationPoints.addAll(favorite.getElevationPoints());
		mTotalDistanceInMeter = favorite.getTotalDistance();
		mTotalDistanceInUserUnit = UnitGod.forceDistance(mTotalDistanceInMeter / 1000.0);

		double latitude_start = 0.0, longitude_start = 0.0, latitude_stop = 0.0, longitude_stop = 0.0;
		LatLng start = new LatLng(latitude_start, longitude_start), stop = new LatLng(latitude_stop, longitude_stop);
		if (mPathPoints.size() >= 2) {
			ADPathPoint point_start = mPathPoints.get(0);
			ADPathPoint point_stop = mPathPoints.get(mPathPoints.size() - 1);
			start = point_start.getLatLng();
			stop = point_stop.getLatLng();
			if (mListener != null) {
				mListener.onMaputilityApplyStartStopLocation(start, stop);
			}
		}

		if (mListener != null) {
			List<LatLng> list = new ArrayList<LatLng>();
			for (ADPathPoint pathPoint : mPathPoints) {
				LatLng latlng = pathPoint.getLatLng();
				list.add(latlng);
			}
			mListener.onMapUtilityGetDirectionPath(mTotalDistanceInUserUnit, list);
			mADAltitudeView = altitude_view;
			mADAltitudeView.setAltitudeList(mElevationPoints);
		}
	}

	/**
	 * Builds the elevation request path as start, the step start points, then stop, joined by %7C
	 * (an encoded '|'), with the given sample count.
	 */
	private String makeElevationURL(LatLng start, LatLng stop, List<LatLng> polyline, int number_sample) {
		StringBuilder urlString = new StringBuilder();
		urlString.append("http://maps.googleapis.com/maps/api/elevation/json");
		urlString.append("?path=");
		urlString.append(Double.toString(start.latitude));
		urlString.append(",");
		urlString.append(Double.toString(start.longitude));
		for (LatLng latlng : polyline){
			urlString.append("%7C");
			urlString.append(Double.toString(latlng.latitude));
			urlString.append(",");
			urlString.append(Double.toString(latlng.longitude));
		}
		urlString.append("%7C");
		urlString.append(Double.toString(stop.latitude));
		urlString.append(",");
		urlString.append(Double.toString(stop.longitude));
		urlString.append("&samples=" + String.valueOf(number_sample));
		urlString.append("&sensor=false");
		System.out.println(urlString.toString());
		return urlString.toString();
	}

	/**
	 * Clears the altitude view and elevation list, then rebuilds them from the response. Each
	 * sample's distance is the running straight-line sum from the previous sample, e.g. samples 40
	 * m apart get 0, 40 and 80. A status other than OK leaves both lists empty.
	 */
	private void drawchart(String result) {
		mADAltitudeView.clearList();
		mElevationPoints.clear();
		try {
			JSONObject json = new JSONObject(result);
			System.out.println("SATUS: " + json.getString("status").equals("OK"));
			if (json.getString("status").equals("OK")) {
				double total_distance = 0.0;
				JSONArray routeArray = json.getJSONArray("results");
				for (int j = 0; j < routeArray.length(); j++) {
					JSONObject json_point = routeArray.getJSONObject(j);
					ADElevationPoint point = new ADElevationPoint();
					point.setElevation(json_point.getDouble("elevation"));
					JSONObject json_location = json_point.getJSONObject("location");
					point.setLat(json_location.getDouble("lat"));
					point.setLng(json_location.getDouble("lng"));
					mElevationPoints.add(point);
					if (j == 0) {
						point.setDistance(0); // meter
					} else {
						ADElevationPoint point_prev = mElevationPoints.get(j - 1);
						double distance = calculateDistance(point.getLatLng(), point_prev.getLatLng());
						total_distance += distance;
						point.setDistance(total_distance);
					}
				}
				mADAltitudeView.setAltitudeList(mElevationPoints);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getJSONFromUrl starts an asynchronous fetch and returns the json field as it is at that
	 * moment. When the response arrives, the success callback stores its text and passes it to
	 * drawchart.
	 */
	public class JSONParser {
		String json = "";
		InputStream is = null;
		JSONObject jObj = null;

		public String getJSONFromUrl(String url) {

			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, null, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject jsonObject) {
					json = jsonObject.toString();
					Log.e("json", "json:" + json);
					drawchart(json);
				}
			});
			return json;
		}
	}

}
