/*
 * Shows one category of face masks in a grid for a video call, with the category's id, title, list
 * data and a "remove mask" flag passed in through arguments. After the host activity is created it
 * requests that category's masks from the server. The reply is not applied directly: it goes out
 * on the global event bus tagged with the category id, and comes back to onEventMainThread, which
 * also receives download progress and completion events from the grid adapter. Events only reach
 * this fragment between onResume and onPause, and any event whose id differs from this fragment's
 * is ignored.
 */
package com.bellatro.meets.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.bellatro.meets.R;
import com.bellatro.meets.adapter.MaskGridAdapter;
import com.bellatro.meets.base.BaseFragment;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.modle.Mask;
import com.bellatro.meets.modle.MaskList;
import com.bellatro.meets.modle.ObjectListResponse;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VideoCallMaskFragment extends BaseFragment {
    String title = null;
    String frag_id = null;
    MaskList mdata = null;
    boolean need_remv_mask = false;
    TextView try_again;
    ProgressBar indeterminate_horizontal_progress;
    GridView mask_gridview;
    MaskGridAdapter madapter;
    /**
     * Stores every value in the argument bundle so it survives re-creation; the fields are read
     * back from it in onAttach and onCreate.
     */
    public static VideoCallMaskFragment newInstance(String title, String frag_id, MaskList mdata, boolean need_remv_mask) {

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("frag_id", frag_id);
        bundle.putParcelable("mdata",mdata);
        bundle.putBoolean("need_remv_mask",need_remv_mask);
        VideoCallMaskFragment fragment = new VideoCallMaskFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach has already read these same values, so this only refreshes them; need_remv_mask
        // is read only in onAttach.
        Bundle bundle = getArguments();
        title = bundle.getString("title", "");
        frag_id = bundle.getString("frag_id", "");
        mdata = bundle.getParcelable("mdata");
    }
    public void clearSelect(){
        if(madapter!=null){
            madapter.setSelectPostion(-1);
        }
    }
    View rootView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation, so it is inflated and wired only
        // once; a reused view must first be detached from its old parent, because a view with a
        // parent cannot be added to a new container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            LogUtils.e("onCreateView控件初始化");
            rootView =inflater.inflate(R.layout.videocall_mask_fragment,null);
            initView(rootView);
        }
        return rootView;
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.e("onActivityCreated"+frag_id);
        // Runs on each activity creation, so every re-creation issues a fresh network request.
        init_Data(frag_id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        title = bundle.getString("title", "");
        frag_id = bundle.getString("frag_id", "");
        mdata = bundle.getParcelable("mdata");
        need_remv_mask = bundle.getBoolean("need_remv_mask");
        LogUtils.e("onAttach"+frag_id);
    }

    private void initView(View rootView) {

        mask_gridview = (GridView) rootView.findViewById(R.id.mask_gridview);
        try_again = (TextView) rootView.findViewById(R.id.try_again);
        try_again.setVisibility(View.GONE);
        try_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the progress bar again before retrying; the retry label is hidden only
                // when the progress bar exists.
                if(indeterminate_horizontal_progress!=null){
                    indeterminate_horizontal_progress.setVisibility(View.VISIBLE);
                    try_again.setVisibility(View.GONE);
                }
                init_Data(frag_id);
            }
        });
        indeterminate_horizontal_progress = (ProgressBar) rootView.findViewById(R.id.indeterminate_horizontal_progress);
    }

    @Override
    public String getFragmentTitle() {
        String s_title = "";
        Bundle bundle = getArguments();
        if (bundle == null) {
            s_title = "";
        } else {
            s_title = bundle.getString("title", "");
        }
        return s_title;
    }

    /**
     * A null or empty id returns without a request, and then no callback event is posted, so the
     * progress bar stays as it is.
     */
    protected void init_Data(final String frag_id) {
        if (frag_id == null || frag_id.equals(""))
            return;

        String maskUrl = Contacts.userUrl + "face_zip";
        ArrayMap<String, String> maskParams = new ArrayMap<>();
        maskParams.put("type_id", frag_id);
        Type type = new TypeToken<List<Mask>>() {
        }.getType();
        // The response is parsed as a list of Mask through the TypeToken type, and the result is
        // posted as an event rather than touching views here.
        new HttpUtils<Mask>().doPost(maskUrl, maskParams, type, new HttpUtils.OnObjectListSuccessListener<Mask>() {
            @Override
            public void onObjectListSuccess(ObjectListResponse<Mask> objectListResponse) {
                EventBusMode eb=new EventBusMode();
                eb.setType(EventBusMode.VideoCallMaskFragment_NetCallback);
                if (objectListResponse.isSuccess) {
                    List<Mask> al_mask=new ArrayList<>();
                    // The placeholder entry goes first, at index 0. For example, with the flag set
                    // and three masks returned, the list has four entries and the first server
                    // mask is at index 1.
                    if(need_remv_mask){
                        Mask msk=new Mask();
                        msk.setNeed_remove_mask(true);
                        al_mask.add(msk);
                     }
                    al_mask.addAll(objectListResponse.t);
                    eb.setIs_success(true);
                    eb.setMaskList(al_mask);

                }else{
                    eb.setIs_success(false);
                }

                // The id lets each fragment on the shared bus pick out only its own reply.
                eb.setFrag_id(frag_id);
                EventBusManager.getInstance().getGlobalEventBus().post(eb);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means events posted while the fragment is
        // paused are not delivered to it.
        EventBusManager.getInstance().getGlobalEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusManager.getInstance().getGlobalEventBus().unregister(this);
    }

    /**
     * Type 1 is a loaded list, 22 is download progress, 3 is a finished download. The main-thread
     * delivery lets views be touched here.
     */
    public void onEventMainThread(EventBusMode eb) {
        switch (eb.getType()) {
            case EventBusMode.VideoCallMaskFragment_NetCallback:
                if(eb.getFrag_id().equals(frag_id)){
                    // Clears the loading state, then init_gridview sets the retry label again from
                    // whether the list is null.
                    indeterminate_horizontal_progress.setVisibility(View.GONE);
                    if (eb.is_success()) {
                        try_again.setVisibility(View.GONE);
                    } else {
                        try_again.setVisibility(View.VISIBLE);
                    }
                    init_gridview(eb.getMaskList());
                }
                break;
            case EventBusMode.MaskGridAdapter_DownLoading_Mask:
                if(eb.getFrag_id().equals(frag_id)){
                    // The event carries the text view of the grid item being downloaded, so the
                    // percentage is written straight onto that item.
                    eb.getMaskname_textview().setVisibility(View.VISIBLE);
                    eb.getMaskname_textview().setText(eb.getDownloadProgress().progress + "%");
                }

                break;
            case EventBusMode.MaskGridAdapter_DownLoad_Mask_Success:
                if(eb.getFrag_id().equals(frag_id)){
                    // The item at the event's position is made clickable again so the download can
                    // be started once more.
                    if (!eb.getFileResponse().isSuccess) { //下载失败：保留下载图标，可重新点击下载
                        eb.getMaskname_textview().setVisibility(View.GONE);
                        madapter.getAl_mask().get(eb.position).setCan_click(true);
                        break;
                    }
                    final String filePath=eb.getFileResponse().filePath;
                    eb.getMaskname_textview().setVisibility(View.GONE);
                    final String parentPath = eb.getFileResponse().parentPath;
                    final File mfile = new File(filePath);
                    if (mfile.exists()) {
                        // Unzipping runs off the main thread into the parent folder of the
                        // download. The finally block re-enables the item and deletes the zip
                        // whether or not extraction succeeded.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String s_path = ZipUtils.upZipFile(mfile, parentPath);


                                    LogUtils.e("s_path=" + s_path);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    madapter.getAl_mask().get(eb.position).setCan_click(true);
                                    ZipUtils.DeletFile(filePath);
                                }

                            }
                        }).start();

                    }

                    // These views are hidden at once, before the background unzip finishes. If the
                    // downloaded file does not exist, the item's clickable flag is not reset here.
                    eb.getMaskname_textview().setVisibility(View.GONE);
                    eb.getMask_item_down_imageView().setVisibility(View.GONE);
                }

                break;
            default:
                break;
        }
    }

    private void init_gridview(List<Mask> al_mask) {
        // A null list is a failed request. Entry 1, where there is one, decides whether the list
        // belongs to this fragment's type. If it doesn't, the grid keeps its previous adapter.
        if (al_mask != null) {
            try_again.setVisibility(View.GONE);
            // With fewer than two entries there is nothing to check against, so the list is
            // accepted; each accepted list gets a new adapter.
            if(al_mask.size()<2 || al_mask.get(1).type_id.equals(frag_id)){
                madapter = new MaskGridAdapter(getContext(), al_mask,frag_id);
                mask_gridview.setAdapter(madapter);
            }
        } else {
            try_again.setVisibility(View.VISIBLE);
        }

    }
}
