/*
 * Fills a grid with one cell per Mask entry and sends taps out through the global event bus. A
 * remove-mask entry shows the off button and posts a remove event. Any other entry derives a cache
 * directory from face_key, records whether that directory exists and shows a download badge if it
 * does not. Tapping a cached mask whose directory holds a .json file posts a change-mask event
 * with its paths and marks the cell selected. Tapping an uncached mask starts a download and posts
 * progress and success events that carry this cell's views.
 */
package com.bellatro.meets.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellatro.meets.R;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.modle.FileResponse;
import com.bellatro.meets.modle.Mask;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.ImageUtils;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.StickDownloadUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.List;

public class MaskGridAdapter extends BaseAdapter {

	/**
	 * Holds one view per position, built once and returned for that position on every later
	 * getView; convertView is not used.
	 */
	private HashMap<Integer, View> viewMap;

	LayoutInflater lif = null;
	/**
	 * Copied onto posted events so receivers can tell which screen sent them.
	 */
	String frag_id;

	List<Mask> al_mask = null;
	public List<Mask> getAl_mask(){
		return al_mask;
	}

	/**
	 * -1 means no cell is selected; a successful change-mask tap sets it.
	 */
	private int selectPostion;

	public MaskGridAdapter(Context context, List<Mask> al_mask,String frag_id) {
		this.al_mask = al_mask;
		this.lif = LayoutInflater.from(context);
		this.viewMap = new HashMap<>();
		this.frag_id=frag_id;
		selectPostion=-1;
	}

	@Override
	public int getCount() {
		// Returns 0 for a null or empty list, so getView is never asked for a cell in that case.
		return (al_mask == null || al_mask.size() == 0) ? 0
				: al_mask.size();
	}

	@Override
	public Object getItem(int i) {
		return al_mask.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder vh;
		View view;
		if (this.viewMap.containsKey(position) && this.viewMap.get(position) != null) {
			view = this.viewMap.get(position);
			vh = (ViewHolder) view.getTag();
		} else {
			vh = new ViewHolder();
			view = this.lif.inflate(R.layout.mask_gridview_item, null);
			vh.mask_circle_image = (CircleImageView) view.findViewById(R.id.mask_circle_image);
			vh.image_mask_select = (ImageView) view.findViewById(R.id.image_mask_select);
			vh.mask_item_down= (ImageView) view.findViewById(R.id.mask_item_down);
			vh.maskname_textview= (TextView) view.findViewById(R.id.maskname_textview);
			vh.rela_bg=(RelativeLayout)view.findViewById(R.id.rela_bg);
			view.setTag(vh);
			this.viewMap.put(position, view);
		}
		// Both branches set the state because a cached view may still show an earlier selection.
		if(position==selectPostion){
			vh.image_mask_select.setSelected(true);
		}else{
			vh.image_mask_select.setSelected(false);
		}
		if(al_mask.get(position).isNeed_remove_mask()){
			vh.mask_item_down.setVisibility(View.GONE);
			vh.mask_circle_image.setImageResource(R.drawable.offmask_btn);
			vh.rela_bg.setOnClickListener(new OnRemoveClick(position));
		}else {
			//判断该面具资源是否已经缓存过;并显示出是否缓存过
			String file_name=al_mask.get(position).face_key;
			// Keeps the text before the first dot: face_key "a.b.zip" gives "a" and the path
			// zipDir/a/a. face_key must contain a dot; otherwise indexOf returns -1 and substring
			// throws.
			file_name=file_name.substring(0,file_name.indexOf("."));//设置缓存路径
			al_mask.get(position).setFile_name(file_name);
			String file_path=Contacts.getZipDir()+"/"+file_name+"/"+file_name;
			File mfile=new File(file_path);
			al_mask.get(position).setDir_path(file_path);
			al_mask.get(position).setCan_click(true);//默认点击事件是可以的
			// Only the directory's existence counts as cached here; its .json content is checked
			// when the cell is tapped.
			if(mfile.exists()){
				al_mask.get(position).setIscache(true);
				vh.mask_item_down.setVisibility(View.GONE);
			}else
			{
				al_mask.get(position).setIscache(false);
				vh.mask_item_down.setVisibility(View.VISIBLE);
			}
			// Gives the listener this cell's badge, name and select views so download events can
			// update this exact cell.
			vh.rela_bg.setOnClickListener(new OnChangeMaskClick(position,vh.mask_item_down,vh.maskname_textview,vh.image_mask_select));
			ImageUtils.displayImage(al_mask.get(position).img_sn, vh.mask_circle_image);
		}
		return view;
	}

	public void setSelectPostion(int position){
		// notifyDataSetChanged rebinds every cell, so the earlier selection is cleared.
		selectPostion=position;
		notifyDataSetChanged();
	}

	class ViewHolder {
		CircleImageView mask_circle_image;
		ImageView image_mask_select;
		ImageView mask_item_down;
		TextView maskname_textview;
		RelativeLayout rela_bg;
	}
	class OnChangeMaskClick implements View.OnClickListener{
		int position;
		ImageView mask_item_down;
		TextView maskname_textview;
		ImageView image_mask_select;
		protected OnChangeMaskClick(int position,ImageView mask_item_down,TextView maskname_textview,ImageView image_mask_select){
			this.position=position;
			this.mask_item_down=mask_item_down;
			this.maskname_textview=maskname_textview;
			this.image_mask_select=image_mask_select;
		}

		@Override
		public void onClick(View view) {
			LogUtils.e("点击事件");
			// can_click is false once a download starts, so further taps do nothing until the next
			// getView bind sets it true again.
			if(al_mask.get(position).isCan_click()){//只有当可以点击时才可以进入

				LogUtils.e("点击事件进入");

				if(al_mask == null || al_mask.size() == 0)
					return ;
				//判断是否已经下载了，是否可以直接进行替换面具事件
				//判断该面具资源是否已经缓存过;并显示出是否缓存过
				String file_name=al_mask.get(position).face_key;
				// The path is derived again from face_key rather than read from the Mask, so the
				// tap does not depend on an earlier bind.
				file_name=file_name.substring(0,file_name.indexOf("."));//设置缓存路径
				al_mask.get(position).setFile_name(file_name);
				String file_path=Contacts.getZipDir()+"/"+file_name+"/"+file_name;
				LogUtils.e("file_path="+file_path);
				File mfile=new File(file_path);
				// 遍历文件夹中的json文件
				File[] files = mfile.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File file, String name) {
						return name.endsWith(".json");
					}
				});

				if(mfile.exists()){
					// An existing directory with no .json file only logs: nothing is posted and
					// the selection stays as it was.
					if (files.length <= 0) {
						LogUtils.e("面具确定json");
					}else{
						LogUtils.e("直接替换面具");
						EventBusMode eb=new EventBusMode();
						eb.setType(EventBusMode.VideoCallActivity_ChangeMask);
						eb.setFrag_id(frag_id);
						eb.setDir_path(al_mask.get(position).getDir_path());
						eb.setFile_name(al_mask.get(position).getFile_name());
						eb.setJsonPath(files[0].getAbsolutePath());
						EventBusManager.getInstance().getGlobalEventBus().post(eb);
						MaskGridAdapter.this.setSelectPostion(position);
					}
				}else{
					// The download takes the base URL and face_key separately.
					String mUrl=Contacts.base_qiniu_Url;
					LogUtils.e("开始下载面具"+mUrl);
					al_mask.get(position).setCan_click(false);//已经开始下载时不可以点击
					StickDownloadUtil.download(mUrl,al_mask.get(position).face_key, new HttpUtils.OnFileDownloadListener() {
						@Override
						public void onFileSuccess(FileResponse fileResponse) {
							LogUtils.e("fileName="+fileResponse.fileName+"；filePath="+fileResponse.filePath+"；parentPath="+fileResponse.parentPath);
							EventBusMode eb=new EventBusMode();
							eb.setType(EventBusMode.MaskGridAdapter_DownLoad_Mask_Success);
							eb.setMask_item_down_imageView(mask_item_down);
							eb.setFrag_id(frag_id);
							// Success events carry the position so receivers can find this entry;
							// progress events do not carry it.
							eb.position=position;
							eb.setMaskname_textview(maskname_textview);
							eb.setFileResponse(fileResponse);
							EventBusManager.getInstance().getGlobalEventBus().post(eb);
						}

						@Override
						public void OnDownLoading(FileResponse.DownloadProgress downloadProgress) {
							al_mask.get(position).setCan_click(false);//已经开始下载时不可以点击
							EventBusMode eb=new EventBusMode();
							eb.setType(EventBusMode.MaskGridAdapter_DownLoading_Mask);
							eb.setMask_item_down_imageView(mask_item_down);
							eb.setMaskname_textview(maskname_textview);
							eb.setFrag_id(frag_id);
							eb.setDownloadProgress(downloadProgress);
							EventBusManager.getInstance().getGlobalEventBus().post(eb);
						}
					});
				}
			}
		}
	}
	class OnRemoveClick implements View.OnClickListener{
		int position;
		protected OnRemoveClick(int position){
			this.position=position;
		}

		@Override
		public void onClick(View view) {

			// The remove event carries only its type and the flag, with no position or frag_id.
			EventBusMode eb=new EventBusMode();
			eb.setType(EventBusMode.MaskGridAdapter_Remove_Mask);
			eb.setNeed_remove_mask(true);
			EventBusManager.getInstance().getGlobalEventBus().post(eb);
		}
	}
}
