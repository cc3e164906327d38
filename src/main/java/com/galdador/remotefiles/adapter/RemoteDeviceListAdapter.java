/*
 * Draws rows of a device and drive list on top of RemoteFilesListAdapter, using its file list,
 * context, export listener and multi-select state. getView binds each FileInfo to a recycled row
 * through a ViewTag holder. Separators get a drive background and lose their description and icon,
 * and offline devices are drawn grey. The description text is chosen from the node's category
 * type: shortcut, library, drive kind, or a date with an optional size. The export button appears
 * only for category 82 rows when export is enabled, and the check icon only for category 0 rows in
 * multi-select mode.
 */
package com.galdador.remotefiles.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;

import java.util.ArrayList;

public class RemoteDeviceListAdapter extends RemoteFilesListAdapter {

    public RemoteDeviceListAdapter(Context context, ArrayList<FileInfo> nodeList, int appType) {
        super(context, nodeList, appType);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when given, so the ViewTag lookups run only once per inflated row.
        View v = convertView;
        ViewTag tag;

        // For a position past the end of the list, convertView is returned unchanged, possibly
        // null.
        if (mFileList != null && position < mFileList.size()) {
            final FileInfo node = mFileList.get(position);
            if (v == null) {
                tag = new ViewTag();
                // A row is inflated only when none is recycled, so a reused row keeps the layout
                // it was first created with.
                v = createView(node);

                tag.name = (TextView) v.findViewById(R.id.title);
                tag.icon = (ImageView) v.findViewById(R.id.icon);
                tag.description = (TextView) v.findViewById(R.id.description);
                tag.export = (ImageView) v.findViewById(R.id.export);
                tag.rightFuncIcon = (ImageView) v.findViewById(R.id.right_func_icon);
                v.setTag(tag);
            } else {
                tag = (ViewTag) v.getTag();
            }

            // These flags and the colour are reset on every bind because a recycled row may last
            // have shown another node.
            boolean isSeparator = false;
            boolean isOffline = false;
            int itemColor = Color.WHITE;
            int categoryType = node.getCategoryType();
            if (node.isSeparator()) {
                isSeparator = true;
                // Background and focusability are set in both branches so a recycled row never
                // keeps the previous node's look.
                v.setFocusable(true);
                v.setBackgroundResource(R.drawable.ic_drives_bg);
            } else {
                v.setFocusable(false);
                v.setBackgroundColor(Color.BLACK);
                // device status 1: offline
                if (node.mDeviceStatus == 1) {
                    isOffline = true;
                    itemColor = Color.GRAY;
                }
            }

            if (tag.name != null) {
                tag.name.setText(node.getDisplayName());
                tag.name.setTextColor(itemColor);
            }

            if (tag.description != null) {
                // Visibility is set first; the category branches below may hide the description
                // again.
                if (isSeparator) {
                    tag.description.setVisibility(View.GONE);
                } else {
                    tag.description.setVisibility(View.VISIBLE);
                }

                if (categoryType == 20) {
                    tag.description.setText(R.string.shortcut);

                } else if (categoryType == 40) {
                    tag.description.setText(R.string.library);

                } else if (categoryType == 60) {
                    // Drive rows are told apart by node type: 62 and 63 get their own labels, and
                    // every other type is shown as a local drive.
                    switch (node.getType()) {
                        case 62:
                            tag.description.setText(R.string.cd_rom);
                            break;
                        case 63:
                            tag.description.setText(R.string.removable_drive);
                            break;
                        default:
                            tag.description.setText(R.string.local_drive);
                            break;
                    }

                } else if (categoryType == 80
                        || categoryType == 82) {
                    // A null date hides the line; for category 82 the formatted size is appended,
                    // giving text like "<date> | <size>".
                    String descriptionString = node.getDateString();

                    if (descriptionString == null) {
                        tag.description.setVisibility(View.GONE);

                    } else {
                        if (categoryType == 82) {
                            String size = Sys.getSizeString(mContext, node.mSize);
                            descriptionString = descriptionString + " | " + size;
                        }
                        tag.description.setText(descriptionString);
                    }
                } else {
                    // Any category not matched above shows no description.
                    tag.description.setVisibility(View.GONE);
                }
                tag.description.setTextColor(itemColor);
            }

            if (tag.icon != null) {
                // A resource id of 0 or less means no thumbnail, and the image is cleared so a
                // recycled row does not show an old icon.
                if (node.getThumbnailResId() > 0) {
                    tag.icon.setImageResource(node.getThumbnailResId());
                } else {
                    tag.icon.setImageDrawable(null);
                }

                if (isSeparator) {
                    tag.icon.setVisibility(View.GONE);
                } else {
                    tag.icon.setVisibility(View.VISIBLE);
                }
            }

            if (tag.export != null) {
                if (mIsEnableExport) {
                    if (categoryType == 82) {
                        tag.export.setVisibility(View.VISIBLE);
                        // The position stored on the button lets the one shared export listener
                        // find which row was tapped.
                        tag.export.setTag(Integer.valueOf(position));

                        // Offline devices keep the export button visible but disabled.
                        if (isOffline) {
                            tag.export.setEnabled(false);
                        } else {
                            tag.export.setEnabled(true);
                        }
                    } else {
                        tag.export.setVisibility(View.GONE);
                    }

                    if (mExportOnClickListener != null) {
                        tag.export.setOnClickListener(mExportOnClickListener);
                    }

                } else {
                    tag.export.setVisibility(View.GONE);
                }
            }
            
            if (tag.rightFuncIcon != null) {
                if (mIsEnableMultiSelect) {
                    // Only category 0 rows get the check icon, and node.checked picks the on or
                    // off image.
                    if (categoryType == 0) {
                        tag.rightFuncIcon.setVisibility(View.VISIBLE);
                        if (node.checked) {
                            tag.rightFuncIcon.setImageResource(mBtnOn);
                        } else {
                            tag.rightFuncIcon.setImageResource(mBtnOff);
                        }
                    } else {
                        tag.rightFuncIcon.setVisibility(View.GONE);
                    }

                } else {
                    tag.rightFuncIcon.setVisibility(View.GONE);
                }
            }
        }

        return v;
    }
}
