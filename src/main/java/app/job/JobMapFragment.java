/*
 * Shows jobs on a map embedded in the jobs screen, one marker per job that has coordinates and a
 * blue route line through them in list order. `markers` holds the full job list in list order.
 * `markerObjects` holds only the map markers, in the order of the jobs that have coordinates, so
 * an index into one has to be converted before it is used on the other. `googleMap` stays null
 * until `onMapReady`, and `updateMarkers` does nothing before then. `parentScreen` and
 * `controller` must be set by the owning screen before the view is created, because the toggle
 * button and marker taps call into them.
 */
package app.job;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.collect.SortableList;
import app.location.Address;
import app.util.UserSettings;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brasatix.ffm.R;

public class JobMapFragment extends Fragment  {
	/**
	 * Its view id doubles as a two-state flag: it equals expandedViewId while the map pane is
	 * expanded, and another id otherwise.
	 */
	protected ImageButton toggleButton;
	public static int expandedViewId=2;
	private final String splitViewState="SPILT_VIEW";
	private final String expandTopState="EXPAND_TOP_VIEW";
	protected JobListController controller;
	protected JobsSplitScreen parentScreen;
	/**
	 * Jobs in list order, including those without a location; onMarkerClick turns a tapped marker
	 * back into an index in this list for the controller.
	 */
	protected SortableList markers=new SortableList();
	/**
	 * Kept in step with filterLocated(markers): index k here is the marker of the k-th job that
	 * has coordinates.
	 */
	private SortableList<Marker> markerObjects=new SortableList();
	private MapView mapView;
	private GoogleMap googleMap;
	private com.google.android.gms.maps.model.Polyline routePolyline;
	/**
	 * Adds one marker per job with coordinates and picks its icon by position: a single job gets
	 * the plain icon, the first gets start, the last gets end, and the rest get plain. For three
	 * located jobs the icons are start, plain, end. Each marker is tagged with its job id for tap
	 * lookups. The returned count tells the caller whether builder received any point; build() on
	 * an empty builder throws.
	 */
	private int addMarkersToBounds(LatLngBounds.Builder builder,SortableList jobs)
	{
		SortableList<Job> filtered = filterLocated(jobs);

		for(int k=0;k<filtered.size();k++)
		{
			Job job=(Job)filtered.get(k);
			Address address = job.getLocation().getAddress();
			double addlat=address.getLatitude();
			double addlong=address.getLongitude();
			MarkerOptions option;
			LatLng pos=new LatLng(addlat,addlong);
			if(filtered.size()==1)
			{
				option=new MarkerOptions().position(pos).title(job.getDisplayId()).
						snippet(job.getString("NAME")).icon(BitmapDescriptorFactory.fromResource(R.drawable.job_location));
			}else if(k==0)
			{
				option=new MarkerOptions().position(pos).title(job.getDisplayId()).
						snippet(job.getString("NAME")).icon(BitmapDescriptorFactory.fromResource(R.drawable.job_start));
			}else if(k==filtered.size()-1)
			{
				option=new MarkerOptions().position(pos).title(job.getDisplayId()).
						snippet(job.getString("NAME")).icon(BitmapDescriptorFactory.fromResource(R.drawable.job_end));
			}else
			{
				option=new MarkerOptions().position(pos).title(job.getDisplayId()).
						snippet(job.getString("NAME")).icon(BitmapDescriptorFactory.fromResource(R.drawable.job_location));	
			}
			Marker markerObject = googleMap.addMarker(option);
			markerObjects.add(markerObject);
			markerObject.setTag(job.getId());
			builder.include(pos);
		}
		return filtered.size();
	}
	private void moveCameraToDefault(GoogleMap googleMap)
	{
		// newLatLng pans to a fixed point and keeps the current zoom.
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(38.703988,-100.064607)));
	}
	/**
	 * Swaps the old polyline for a new one through the jobs that have coordinates, keeping list
	 * order. An empty list leaves the old line and markers untouched. The copy in polyMarkers lets
	 * the caller pass `markers` itself: without it, markers.clear() would empty the source before
	 * addAll.
	 */
	protected void drawRoute(SortableList jobs)
	{
		SortableList polyMarkers=new SortableList();
		polyMarkers.addAll(jobs);
		if(jobs.size()>0)
		{
			if(routePolyline!=null)
				routePolyline.remove();
			PolylineOptions options = new PolylineOptions()
			.width(5).color(Color.BLUE).geodesic(true);
			for(int k=0;k<jobs.size();k++)
			{
				JobLocation location = ((Job)jobs.get(k)).getLocation();
				if(location!=null)
				{
					Address address = location.getAddress();
					double addlat=address.getLatitude();
					double addlong=address.getLongitude();
					if(address.hasCoordinates())
					{
						LatLng pos=new LatLng(addlat,addlong);
						options.add(pos);
					}
				}
			}
			routePolyline= googleMap.addPolyline(options);

			markers.clear();
			markers.addAll(polyMarkers);
		}

	}
	protected SortableList filterLocated(SortableList jobs)
	{
		SortableList<Job> located=new SortableList();
		for(int k=0;k<jobs.size();k++)
		{
			JobLocation loc = ((Job)jobs.get(k)).getLocation();
			if(loc!=null&&loc.getAddress().hasCoordinates())
				located.add((Job)jobs.get(k));
		}
		return located;
	}
	/**
	 * With no selected job, lastPosition indexes the full `markers` list and is turned into an
	 * index among located jobs; all info windows close and that marker gets its unselected icon.
	 * For example, with markers [A without coordinates, B, C] and lastPosition 2, position is 1,
	 * C's marker is reset, and it gets the end icon. With a selected job, its marker is found by
	 * tag, its info window opens, it gets a selected icon, and the camera zooms to it at level 17.
	 */
	protected void selectMarker(Job selectedJob, int lastPosition)
	{
		Marker selectedMarker=null;
		SortableList located=filterLocated(markers);
		int position=located.indexOf((Job)markers.get(lastPosition));
		if(selectedJob==null&&position>-1)
		{
			for(Marker marker:markerObjects)
			{
				marker.hideInfoWindow();
			}
			selectedMarker=markerObjects.get(position);
			if(located.size()==1)
			{
				selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.job_location));
			}else if(position==0)
			{
				selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.job_start));
			}else if(position==markerObjects.size()-1)
			{
				selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.job_end));
			}else
			{
				selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.job_location));	
			}
		}
		else if(selectedJob!=null)
		{
			if(selectedJob.getLocation()==null)
			{
				return;
			}
			Address address = selectedJob.getLocation().getAddress();
			double addlat=address.getLatitude();
			double addlong=address.getLongitude();
			LatLng pos=null;
			if(address.hasCoordinates())
				pos=new LatLng(addlat,addlong);
			
			for(Marker marker:markerObjects)
			{
				// The tag was set from job.getId() in addMarkersToBounds, so this matches a job to
				// its marker.
				if(selectedJob.getId()==(Integer)marker.getTag())
				{
					if(!marker.isInfoWindowShown())
						marker.showInfoWindow();
					selectedMarker=marker;
					break;
				}
			}
			if(selectedMarker!=null)
			{
				
				// The icon variant comes from `position`, which is derived from lastPosition, and
				// not from where the matched marker sits in markerObjects.
				if(located.size()==1)
				{
					selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.job_location_selected));
				}else if(position==0)
				{
					selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.job_start_selected));
				}else if(position==markerObjects.size()-1)
				{
					selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.job_end_selected));
				}else
				{
					selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.job_location_selected));	
				}
				// A marker with this job's id exists only if the job had coordinates, so pos has
				// been set when this line runs.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));

			}
		}
	}
	/**
	 * Rebuilds markers and route from jobs. jobs2 is a copy so that passing `markers` in still
	 * works after markers.clear().
	 */
	protected void updateMarkers(SortableList jobs)
	{
		if(googleMap!=null)
		{
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			SortableList jobs2=new SortableList();
			jobs2.addAll(jobs);
			markerObjects.clear();

			// clear() removes every marker and polyline from the map; markerObjects was emptied
			// just before so it never refers to removed markers.
			googleMap.clear();
			addMarkersToBounds(builder,jobs);
			if(routePolyline!=null)
				routePolyline.remove();
			markers.clear();
			markers.addAll(jobs2);
			drawRoute(jobs2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.map_fragment, container, false);
		mapView=((MapView)v.findViewById(R.id.mapView));
		// MapView needs its host's lifecycle calls forwarded, starting here with the saved state;
		// the overrides at the end of the class forward the rest.
		mapView.onCreate(savedInstanceState);
		toggleButton=(ImageButton) v.findViewById(R.id.imageButton);
		toggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's id decides the direction: if it is not expandedViewId the map
				// expands, otherwise the screen returns to split view, and the id is flipped to
				// match.
				if(toggleButton.getId()!=expandedViewId)
				{
					parentScreen.switchMode(expandTopState);
					toggleButton.setId(expandedViewId);
				}else
				{
					parentScreen.switchMode(splitViewState);
					toggleButton.setId(222);
				}
			}
		});
		mapView.onResume();
		try
		{
			// A failure here is only printed, and the map is still requested below.
			MapsInitializer.initialize(getActivity().getApplicationContext());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		mapView.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			@SuppressLint("MissingPermission")
			public void onMapReady(GoogleMap googleMap) {
				JobMapFragment.this.googleMap = googleMap;
				JobMapFragment.this.googleMap.setMyLocationEnabled(true);
				googleMap.getUiSettings().setMapToolbarEnabled(false);
				JobMapFragment.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					
					@Override
					public boolean onMarkerClick(Marker marker) {
						Integer selectedTag=(Integer)marker.getTag();
						Integer position=null;
						for(int k=0;k<markers.size();k++)
						{
							if(((Job)markers.get(k)).getLocation()!=null&&selectedTag.equals(((Job)markers.get(k)).getId()))
							{
								position=k;
								break;
							}
						}
						controller.scrollToItem(position);
						return JobListController.selectedJob!=null?false:true;
					}
				});
				// Fits the camera to all located markers, with padding of 20% of the top pane's
				// height (500 px gives 100). If the pane has not been measured yet (height 0), the
				// camera is left where it is. With no jobs, or none with coordinates, the default
				// point is used.
				if(markers.size()>0)
				{
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					int markerCount = addMarkersToBounds(builder,markers);
					drawRoute(markers);
					if(markerCount!=0)
					{
						int width = getResources().getDisplayMetrics().widthPixels;
						int height = parentScreen.topPane.getMeasuredHeight();
						int padding2 =(int)(height*.2);
						LatLngBounds bounds = builder.build();
						if(height!=0)
							googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding2));
					}else
						moveCameraToDefault(googleMap);
				}else
					moveCameraToDefault(googleMap);

				// Restores the expanded-map state saved in user settings.
				if(UserSettings.getStringOrDefault("job.view.state", splitViewState).equals(expandTopState))
				{
					parentScreen.onSplitChanged(true);
				}
			}
		});
		return v;
	}
	@Override
	  public void onDestroy() {
	    super.onDestroy();
	    mapView.onDestroy();
	  }
	@Override
	  public void onLowMemory() {
	    super.onLowMemory();
	    mapView.onLowMemory();
	  }
	@Override
	public void onPause()
	{
		super.onPause();
		mapView.onPause();
	}	
	@Override
	public void onResume()
	{
		super.onResume();
		mapView.onResume();
	}


}
