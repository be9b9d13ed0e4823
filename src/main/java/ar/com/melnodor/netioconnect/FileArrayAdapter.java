/*
 * Builds the rows of the file browser list, one row per FileInfo entry. Each row shows an icon,
 * the entry's name and its data text. The icon depends on the data text for folders and the parent
 * entry, and on the file extension for other files. Rows are recycled through a ViewHolder stored
 * in the view's tag, so findViewById runs only when a row is first inflated.
 */
package ar.com.melnodor.netioconnect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.melnodor.netioconnect.utils.FileInfo;

import java.util.List;

@SuppressLint("DefaultLocale")
class FileArrayAdapter extends ArrayAdapter<FileInfo> {
	private Context context;
	private int resorceID;
	private List<FileInfo> items;
	
	public FileArrayAdapter(Context context, int textViewResourceId, List<FileInfo> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.resorceID = textViewResourceId;
		this.items = objects;
	}
	
	/**
	 * Reads from the same list handed to the superclass, so clicks and drawing see the same
	 * entries.
	 */
	public FileInfo getItem(int i) { // Get the data item associated with the
										// specified position in the data set.
		return items.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		
		View viewGroup = convertView;

		ViewHolder viewHolder;

		// try detached the view from the scrap heap
		if (viewGroup == null) {

			LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// obtain the inflater resource and instantiate the contact view
			viewGroup = layoutInflator.inflate(resorceID, null);

			// Create the viewHolder and asociate with the viewgroup
			viewHolder = new ViewHolder();

			viewHolder.icon = (ImageView) viewGroup.findViewById(android.R.id.icon);
			viewHolder.name = (TextView) viewGroup.findViewById(R.id.name);
			viewHolder.details = (TextView) viewGroup.findViewById(R.id.details);

			viewGroup.setTag(viewHolder);

		} else {
			// Viewgroup was recycled. Get your viewHolder from the viewgroup
			viewHolder = (ViewHolder) viewGroup.getTag();
		}

		FileInfo item = items.get(position);
		// When the item is null, the recycled row keeps whatever it showed before.
		if (item != null) {
			// These two markers match the data values FileExplorerActivity gives to folders and to
			// the ".." entry. The check ignores case.
			if(item.getData().equalsIgnoreCase("Folder")){
				viewHolder.icon.setImageResource(R.mipmap.filechooser_folder);
			}else if(item.getData().equalsIgnoreCase("ParentDirectory")){
				viewHolder.icon.setImageResource(R.mipmap.filechooser_back);
			}else{

				// The name is lowercased so extension checks ignore case, e.g. "Report.XML"
				// becomes "report.xml" and gets the xml icon.
				final String fileName = item.getName().toLowerCase();

				if( fileName.endsWith(".txt") ){
					viewHolder.icon.setImageResource(R.mipmap.filechooser_txt);

				}else if( fileName.endsWith(".xml") ){
					viewHolder.icon.setImageResource(R.mipmap.filechooser_xml);

				}else if( fileName.endsWith(".ntc") ){
					viewHolder.icon.setImageResource(R.mipmap.filechooser_ntc);

				}else{
					// other
					viewHolder.icon.setImageResource(R.mipmap.filechooser_blank);
				}
			}
			viewHolder.name.setText(item.getName());
			// For folders this shows the marker text itself, and for files the size line built by
			// the explorer.
			viewHolder.details.setText(item.getData());
		}
		return viewGroup;
	}

	class ViewHolder {
		TextView name;
		TextView details;
		ImageView icon;
	}
}
