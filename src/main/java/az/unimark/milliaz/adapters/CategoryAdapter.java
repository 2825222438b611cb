/*
 * Turns the list of categories it is given into menu rows that show each title. It keeps a
 * reference to the caller's list rather than a copy, so the owner adds items and calls
 * notifyDataSetChanged to refresh.
 */
package az.unimark.milliaz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import az.unimark.milliaz.R;
import az.unimark.milliaz.utils.CategoryBean;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {
    ArrayList<CategoryBean> categories;
    /**
     * Static, so every new adapter overwrites it with an inflater for its own context.
     */
    private static LayoutInflater inflater = null;
    static class ViewHolder {
        TextView title;
    }

    public CategoryAdapter(Context context, ArrayList<CategoryBean> categories) {
        inflater = LayoutInflater.from(context);
        this.categories = categories;
    }
    
    public int getCount() {
        return categories.size();
    }

    /**
     * Returns the position, not the bean, so callers index their own list, as CategoryFragment
     * does.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row keeps its ViewHolder in the tag, which saves a findViewById on each bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.left_menu, null);
            holder.title = (TextView) convertView.findViewById(R.id.row_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.title.setText(categories.get(position).getTitle());
        
        return convertView;
    }

}
