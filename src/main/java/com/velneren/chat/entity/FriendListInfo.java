/*
 * Row model for friend and group lists. The JSON key "id" maps to idX through Gson's
 * @SerializedName, LitePalSupport makes the object storable with LitePal, and Serializable lets it
 * be passed as a serialized object. getItemType returns the same type field that the field comment
 * describes as 1 for user and 2 for group. That single field therefore holds both that meaning and
 * the ITEM_TYPE_* row layouts a multi-type adapter picks from.
 */
package com.velneren.chat.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class FriendListInfo extends LitePalSupport implements MultiItemEntity, Serializable {

    /**
     * 左边头像，中间文案，右边文案
     */
    public static final int ITEM_TYPE_ONE = 1;

    /**
     * 左边图标，中间文案，左边头像
     */
    public static final int ITEM_TYPE_TWO = 2;

    /**
     * 左边图标，中间文案
     */
    public static final int ITEM_TYPE_THREE = 3;

    /**
     * 左边头像，中间文案，右边文案
     */
    public static final int ITEM_TYPE_FOUR = 4;


    //id --群组不展示数据
    @SerializedName("id")
    private int idX;


    //用户名称
    private String name;

    //头像
    private String head;

    //用户类型:1-用户,2-群
    private int type;

    //上次聊天时间
    private String time;

    //群成员数量
    private int member_num;

    //username  请注意username是服务器配置的   有些词服务器当系统字段  写了出来就私聊不到   比如 说 video  radio这种
    private String username;

    //手机号码
    private String phone;

    //未读消息
    private int unread_num;

    //是否置顶 0-否 1-是
    private int is_top = 0;

    //群标签
    /**
     * 群标签:1-工作，2-家庭，3-同学，4-同事，5-闺蜜
     * cate   1黄  2蓝   3绿   4灰 5紫   6红
     */
    private int cate;

    //群标签背景颜色
    private int bgIndex = -1;

    //首字母拼音
    private String index;

    //工会房间号
    private int room_id;


  /**
   * Leaves type at 0, which matches none of the ITEM_TYPE constants; is_top stays 0 and bgIndex
   * stays -1.
   */
  public FriendListInfo(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }


    /**
     * Keeps the field defaults: type 0, is_top 0, bgIndex -1, and null strings.
     */
    public FriendListInfo() {
        super();
    }


    /**
     * The type passed here also decides the row layout, because getItemType returns it; for
     * example, 3 gives ITEM_TYPE_THREE.
     */
    public FriendListInfo(String name, String head, int type, int cate) {
        this.name = name;
        this.head = head;
        this.type = type;
        this.cate = cate;
    }



    /**
     * Returns the stored 0/1 as an int, not a boolean, despite the is- prefix.
     */
    public int isIs_top() {
        return is_top;
    }

    public void setIs_top(int is_top) {
        this.is_top = is_top;
    }

    public int getUnread_num() {
        return unread_num;
    }

    public void setUnread_num(int unread_num) {
        this.unread_num = unread_num;
    }

    public int getRoom_id() {
        return room_id;
    }

    public void setRoom_id(int room_id) {
        this.room_id = room_id;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    /**
     * -1 is the initial value until setBgIndex assigns one.
     */
    public int getBgIndex() {
        return bgIndex;
    }

    public void setBgIndex(int bgIndex) {
        this.bgIndex = bgIndex;
    }

    /**
     * The field comment lists labels 1 to 5 and colors 1 to 6, so the value can be read under
     * either list.
     */
    public int getCate() {
        return cate;
    }

    public void setCate(int cate) {
        this.cate = cate;
    }


    public int getMember_num() {
        return member_num;
    }

    public void setMember_num(int member_num) {
        this.member_num = member_num;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The adapter switches row layouts on this value, so setType also changes the layout the row
     * gets on its next bind.
     */
    @Override
    public int getItemType() {
        return type;
    }


    public int getIdX() {
        return idX;
    }

    public void setIdX(int idX) {
        this.idX = idX;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Prints idX as "id" and unread_num as "unReadNum", and leaves out is_top and room_id.
        return "FriendListInfo{" +
                "id=" + idX +
                ", name='" + name + '\'' +
                ", head='" + head + '\'' +
                ", type=" + type +
                ", time=" + time +
                ", member_num=" + member_num +
                ", username='" + username + '\'' +
                ", phone='" + phone + '\'' +
                ", unReadNum=" + unread_num +
                ", cate=" + cate +
                ", bgIndex=" + bgIndex +
                ", index='" + index + '\'' +
                '}';
    }
}
