package com.brisalio.ipower;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Two-level list: one header per entry in group, with child.get(i) holding the devices shown under
 * group i. Both lists must have the same length, or the child lookups throw for a group with no
 * matching device list.
 */
public class DeviceListAdapter extends BaseExpandableListAdapter
{

	Activity activity;
	List<String> group;
	List<List<IPDevice>> child;
	
	/**
	 * Both lists are kept by reference, not copied. Later edits to them show up only after the
	 * list is told the data changed.
	 */
	public DeviceListAdapter(Activity a, List<String> group, List<List<IPDevice>> child)
	{ 
		activity = a;
		this.group = group; 
		this.child = child;
	}
	
	@Override/*** Gets the data associated with the given child in the given group  ***/
	public Object getChild(int groupPosition, int childPosition)
	{ 
		return child.get(groupPosition).get(childPosition); 
	}
	
	@Override/*** Gets the ID for the given child within the given group. see {@link #hasStableIds()}  ***/
	public long getChildId(int groupPosition, int childPosition)
	{ 
		// IDs are plain positions and shift when items move. That is why hasStableIds returns
		// false.
		return childPosition;
	}
 
	@Override/*** Gets a View that displays the data for the given child within the given group * param convertView the old view to reuse, if possible. You should check that this view * is non-null and of an appropriate type before using. If it is not possible to convert * this view to display the correct data, this method can create a new view.  ***/
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// convertView is never reused; every call builds a fresh row view.
		return getGenericChildView(child.get(groupPosition).get(childPosition));
	}

	@Override/*** Gets the number of children in a specified group  ***/
	public int getChildrenCount(int groupPosition)
	{
		return child.get(groupPosition).size();
	}

	@Override/*** Gets the data associated with the given group  ***/
	public Object getGroup(int groupPosition)
	{ 
		return group.get(groupPosition);
	}
 
	@Override
	public int getGroupCount()
	{ 
		return group.size();
	}
 
	@Override/*** Gets the ID for the group at the given position. This group ID must be unique across groups. The combined ID (see {@link #getCombinedGroupId(long)}) must be unique across ALL items (groups and all children).  ***/
	public long getGroupId(int groupPosition)
	{ 
		// Group and child IDs share the same small numbers; this works only because IDs are
		// declared unstable.
		return groupPosition;
	}
 
	@Override/** * Gets a View that displays the given group. This View is only for the group--the Views for the group's children will be fetched using {@link #getChildView(int, int, boolean, View, ViewGroup)}. * param convertView param parent the parent that this view will eventually be attached to * ****/
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		return getGenericGroupView(group.get(groupPosition));
	}
	
	@Override/*** Indicates whether the child and group IDs are stable across changes to the underlying data.  */
	public boolean hasStableIds()
	{
		return false;
	}
	
	@Override/*** Whether the child at the specified position is selectable. ***/
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
	
	/**
	 * Height 90 and padding 36 are raw pixels (text size 18 is in sp), so header size varies with
	 * screen density.
	 */
	public TextView getGenericGroupView(String title)
	{
		// Layout parameters for the ExpandableListView
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 90);

		TextView view = new TextView(activity);
		view.setLayoutParams(lp);
		// Center the text vertically
		view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Set the text starting position
		view.setPadding(36, 0, 0, 0);
		view.setTextSize(18);
		view.setText(title);
		return view;
	}
	
	public View getGenericChildView(IPDevice IPDev)
	{
		LinearLayout child_View = new LinearLayout(activity);
		child_View.setOrientation(LinearLayout.HORIZONTAL);
	
		ImageView devType_View = new ImageView(activity);
        devType_View.setImageResource( R.drawable.ip_device);
        devType_View.setPadding(10, 0, 0, 0);
        child_View.addView(devType_View);
        
        TextView devText_View = new TextView(activity);
		// Center the text vertically
        devText_View.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Set the text starting position
        devText_View.setPadding(16, 0, 0, 0);
        // The label is "name(mac)" with a link tag in front: "(w)" for Wi-Fi, "(v6)" for IPv6, and
        // "(v6w)" for both. For example, "Plug" on Wi-Fi with IPv6 shows "(v6w)Plug(mac)". A
        // device with neither flag gets no tag.
        String ShowInfo = IPDev.devName + "(" + IPDev.devMac + ")";
        if(IPDev.bWifi == true)
        {
        	if(IPDev.bIPV6){
        		ShowInfo = "(v6w)"+ ShowInfo;
        	}
        	else{
        		ShowInfo = "(w)"+ShowInfo;
        	}
        }
        else
        {
        	if(IPDev.bIPV6){
        		ShowInfo = "(v6)"+ ShowInfo;	
        	}
        }
        devText_View.setText(ShowInfo);
        child_View.addView(devText_View);
        
		return child_View;
	}	
}
