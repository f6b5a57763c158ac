package com.velneren.chat.entity;

import com.velneren.chat.utils.CommonUtils;

/**
 * A post (video) in the space feeds. The feeds name it by id, the personal lists by circle_id.
 * The no-arg instance, with id 0, tells observers that publishing failed.
 */
public class SpaceVideoInfo {

    //动态id   大于0表示发布成功
    private int id;

    //动态id（个人发布/点赞列表）
    private int circle_id;

    //发布者id
    private int user_id;

    private String username;

    private String head;

    private String content;

    //封面地址
    private String cover;

    //视频地址
    private String radio;

    private int height;

    private int praise_num;

    private int comment_num;

    //1点赞 0未点赞
    private int is_praise;

    //1已关注 0未关注
    private int is_attention;

    public int getId() {
        return id;
    }

    public int getCircle_id() {
        return circle_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }

    public String getHead() {
        return head;
    }

    public String getContent() {
        return content;
    }

    public String getCover() {
        return cover;
    }

    public String getRadio() {
        return radio;
    }

    public int getHeight() {
        return height;
    }

    public int getPraise_num() {
        return praise_num;
    }

    public void setPraise_num(int praise_num) {
        this.praise_num = praise_num;
    }

    //点赞数  通过 praise_num转换好的带单位的值
    public String getPraise_num_Str() {
        return CommonUtils.relativeNumber(String.valueOf(praise_num));
    }

    public int getComment_num() {
        return comment_num;
    }

    public void setComment_num(int comment_num) {
        this.comment_num = comment_num;
    }

    public int getIs_praise() {
        return is_praise;
    }

    public void setIs_praise(int is_praise) {
        this.is_praise = is_praise;
    }

    public int getIs_attention() {
        return is_attention;
    }

    public void setIs_attention(int is_attention) {
        this.is_attention = is_attention;
    }
}
