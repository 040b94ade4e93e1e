/*
 * Lists a fixed set of editor tools, each with a label and an icon. A tap sends the ToolType of
 * the tapped tool to the OnItemSelected listener.
 */
package com.midavia.weatherapps.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.midavia.weatherapps.R;

import java.util.ArrayList;
import java.util.List;

import editor.ToolType;

public class EditingToolsAdapter extends RecyclerView.Adapter {


  public interface OnItemSelected {
    void onSelect(ToolType tool);
  }

  class Tool {
    private String title;
    private int iconRes;
    private ToolType action;

    Tool(String title, int iconRes, ToolType action) {
      this.title = title;
      this.iconRes = iconRes;
      this.action = action;
    }
  }

  private List<Tool> tools = new ArrayList<>();
  private OnItemSelected listener;

  public EditingToolsAdapter(OnItemSelected listener) {
    this.listener = listener;
    // The order of these adds sets the order of the tools on screen: Reset, Lock, then Sticker.
    tools.add(new Tool("Reset", R.drawable.ic_reset, ToolType.RESET));
    tools.add(new Tool("Lock", R.drawable.ic_lock_pad, ToolType.LOCK));
    tools.add(new Tool("Sticker", R.drawable.ic_instagram, ToolType.STICKER));

  }

  class ToolViewHolder extends RecyclerView.ViewHolder {
    ImageView icon;
    TextView label;
    ToolViewHolder(View view) {
      super(view);
      icon = (ImageView) view.findViewById(R.id.tool_icon);
      label = (TextView) view.findViewById(R.id.tool_label);
      // The listener is attached once per holder. The tool is looked up by getLayoutPosition when
      // the row is tapped, so a recycled holder reports the tool it currently shows.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onSelect(tools.get(getLayoutPosition()).action);
        }
      });
    }
  }

  @Override
  public ToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.editing_tools_list_view, parent, false);
    return new ToolViewHolder(v);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindTool((ToolViewHolder) holder, position);
  }

  /**
   * The label and icon are the only things that change on rebind; the click handling is already
   * set in the holder.
   */
  public void bindTool(ToolViewHolder holder, int position) {
    Tool item = tools.get(position);
    holder.label.setText(item.title);
    holder.icon.setImageResource(item.iconRes);
  }

  @Override
  public int getItemCount() {
    return tools.size();
  }

}
