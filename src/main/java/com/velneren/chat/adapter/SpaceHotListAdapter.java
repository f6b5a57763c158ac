/*
 * Binds each SpaceVideoInfo to one list row with a video player, author name and avatar, text,
 * like and comment counters, a share icon and a follow button. The video URL from getRadio goes
 * through the application's HttpProxyCacheServer, so the player loads it through the local caching
 * proxy. The player is set up lazily, loops, and carries the adapter's TAG and the row position.
 * The type field is read on every bind to choose the share icon. Clicks on five child views are
 * registered, so the host handles them through the adapter's child-click listener by view id.
 */
package com.velneren.chat.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.danikula.videocache.HttpProxyCacheServer;
import com.mivivex.login.UserManager;
import com.velneren.chat.R;
import com.velneren.chat.base.MyApplication;
import com.velneren.chat.entity.SpaceVideoInfo;
import com.velneren.chat.utils.GlideLoadImageUtils;
import com.velneren.chat.view.SpaceVideoPlayer;
import com.velneren.chat.view.likebutton.LikeButton;

import java.util.List;

/**
 * 空间视频列表
 */
public class SpaceHotListAdapter extends BaseQuickAdapter<SpaceVideoInfo, BaseViewHolder> {

    /**
     * Each adapter instance appends its own suffix, so players of different lists carry different tags.
     */
    public String TAG = "SpaceHotListAdapter";
    /**
     * 2 selects the space_share_one drawable and any other value selects space_share; the default
     * is 2.
     */
    public int type= 2;

    public SpaceHotListAdapter(List<SpaceVideoInfo> data, String tagSuffix) {
        super(R.layout.item_space_list, data);
        // For example, the suffix "Hot" gives the tag "SpaceHotListAdapterHot".
        TAG=TAG+tagSuffix;

    }

    public int getType() {
        return type;
    }

    /**
     * Does not notify the adapter, so rows that are already bound keep their old share icon until
     * they are rebound.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void convert(BaseViewHolder helper, SpaceVideoInfo item) {
        SpaceVideoPlayer videoView = helper.getView(R.id.video);

        // A height from 1 to 720 (for example 720) uses FIT_CENTER; 0, a negative height, or
        // anything above 720 (for example 1080) uses CENTER_CROP.
        if(item.getHeight() <= 720 && item.getHeight()>0){
            videoView.loadCoverImage(item.getCover(), 0, ImageView.ScaleType.FIT_CENTER);
        }else {
            videoView.loadCoverImage(item.getCover(), 0, ImageView.ScaleType.CENTER_CROP);
        }
        HttpProxyCacheServer proxy = MyApplication.getProxy();
        String proxyUrl = proxy.getProxyUrl(item.getRadio());

        videoView.setUpLazy(proxyUrl, true, null, null, "");
        videoView.setPlayTag(TAG);
        videoView.setLooping(true);
        // The row position and the tag are stored on the player together, so a player can be
        // matched to its row in this list.
        videoView.setPlayPosition(helper.getAdapterPosition());

        videoView.setAutoFullWithSize(true);

        helper.setText(R.id.tv_name,"@"+item.getUsername())
                .setText(R.id.tv_content, ""+item.getContent());

        // Zero or negative counts show a text label instead of a number; positive counts use the
        // preformatted getPraise_num_Str.
        if(item.getPraise_num() <= 0){
            helper.setText(R.id.tv_dz_num,"点赞");
        }else {
            helper.setText(R.id.tv_dz_num,item.getPraise_num_Str());
        }

        // Same rule as for likes, but a positive comment count is shown as the raw number.
        if(item.getComment_num() <= 0){
            helper.setText(R.id.tv_xx_num,"写评论");
        }else {
            helper.setText(R.id.tv_xx_num,""+item.getComment_num());
        }

        ImageView imageButton = helper.getView(R.id.img_share);

        if (type==2){
            imageButton.setImageResource(R.drawable.space_share_one);
        }else{
            imageButton.setImageResource(R.drawable.space_share);
        }


        // Loads the avatar as a circle into img_head, with head_3 passed as the fallback drawable.
        GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(mContext, item.getHead(), helper.getView(R.id.img_head), R.drawable.head_3);

        // Only is_praise == 1 shows the button as liked; every other value, including 0, shows it
        // as not liked.
        LikeButton likeButton = helper.getView(R.id.img_dz);

        /**
         *  1点赞0未点赞
         */
        if (item.getIs_praise() == 1){
            likeButton.setLiked(true);
        }else{
            likeButton.setLiked(false);
        }

        ImageView imgAttention = helper.getView(R.id.check_gz);
        // Rows are recycled, so every branch sets both alpha and visibility. The button is hidden
        // for the viewer's own posts and for authors already followed, and INVISIBLE keeps its
        // layout space.
        if (item.getUser_id() == UserManager.getUserId()){
            imgAttention.setAlpha(0.0f);
            imgAttention.setVisibility(View.INVISIBLE);
        }else{
            if (item.getIs_attention() == 1){
                imgAttention.setAlpha(0.0f);
                imgAttention.setVisibility(View.INVISIBLE);
            }else{
                imgAttention.setAlpha(1.0f);
                imgAttention.setVisibility(View.VISIBLE);
            }
        }

        // These registrations run on every bind; the host tells the five clicks apart by view id.
        helper.addOnClickListener(R.id.check_gz);
        helper.addOnClickListener(R.id.img_xx);
        helper.addOnClickListener(R.id.img_share);
        helper.addOnClickListener(R.id.img_dz);
        helper.addOnClickListener(R.id.img_head);

    }
}
