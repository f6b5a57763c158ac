/*
 * Data for a user's profile card: visibility flags, follow and friend state, counters, and the raw
 * like total. The flags are 0/1 ints except is_me, which is a boolean. The like total is kept as a
 * String, and getPraise_num_str turns it into a display text with units through
 * CommonUtils.relativeNumber.
 */
package com.velneren.chat.entity;

import com.velneren.chat.utils.CommonUtils;

import java.io.Serializable;

public class UserCardInfo implements Serializable {

    //1表示能看到 0表示看不到
    private int can_see_attention;

    //1表示能看到 0表示看不到
    private int can_see_from_attention;

    //房间id    大于0可以展示
    private int room_id;

    //获赞总数    0不展示   大于0需要转换单位
    private String praise_num;

    //获赞总数  通过 praise_num转换好的带单位的值
    public String getPraise_num_str() {
        // Nothing is cached; each call reformats the current praise_num, so the next call after
        // setPraise_num shows the new value.
        return CommonUtils.relativeNumber(praise_num);
    }

    //是否置顶 0-否 1-是
    private int is_top;



    //是否当前用户
    private boolean is_me;

    //IS_FRIEND 是否是好友
    private int is_friend;

    /**
     * 1 男  2 女
     */
    private int sex;

    //用户id
    private int user_id;

    //用户昵称
    private String username;

    //头像
    private String head;

    //查看者是否关注用户
    private int is_attention;

    //关注数量
    private int attention_num;

    //粉丝数
    private int fans_num;


    public int getCan_see_attention() {
        return can_see_attention;
    }

    public void setCan_see_attention(int can_see_attention) {
        this.can_see_attention = can_see_attention;
    }

    public int getCan_see_from_attention() {
        return can_see_from_attention;
    }

    public void setCan_see_from_attention(int can_see_from_attention) {
        this.can_see_from_attention = can_see_from_attention;
    }

    public int getRoom_id() {
        return room_id;
    }

    public void setRoom_id(int room_id) {
        this.room_id = room_id;
    }

    public String getPraise_num() {
        return praise_num;
    }

    /**
     * Stores the raw string; the display form is derived from it only when getPraise_num_str is
     * called.
     */
    public void setPraise_num(String praise_num) {
        this.praise_num = praise_num;
    }

    public int getIs_top() {
        return is_top;
    }

    public void setIs_top(int is_top) {
        this.is_top = is_top;
    }


    public int getIs_friend() {
        return is_friend;
    }

    public void setIs_friend(int is_friend) {
        this.is_friend = is_friend;
    }

    /**
     * 1 is male and 2 is female; an unset field reads 0, which matches neither.
     */
    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    /**
     * The only boolean flag here; the other yes/no fields are ints where 1 means yes.
     */
    public boolean isIs_me() {
        return is_me;
    }

    public void setIs_me(boolean is_me) {
        this.is_me = is_me;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    /**
     * 1 means the viewer follows this user; an unset field reads 0.
     */
    public int getIs_attention() {
        return is_attention;
    }

    public void setIs_attention(int is_attention) {
        this.is_attention = is_attention;
    }

    public int getAttention_num() {
        return attention_num;
    }

    public void setAttention_num(int attention_num) {
        this.attention_num = attention_num;
    }

    public int getFans_num() {
        return fans_num;
    }

    public void setFans_num(int fans_num) {
        this.fans_num = fans_num;
    }
}
