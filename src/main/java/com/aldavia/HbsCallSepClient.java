/*
 * Wraps a MixCallSdk instance as a call client that can own one room and be joined to one room,
 * publish the local camera through an RtmpCameraThread, and play peers through one RtmpPlayerSdk
 * per peer id. Public methods check the own/join room state, then forward requests to the sdk.
 * Results come back through call_listener_, which updates room ids, peer_info_map_ and publish
 * state before passing each event to the MixCallClientListener set with SetListener_. Publishing
 * takes two steps: StartPublish stores the settings and asks the sdk, and the camera thread starts
 * only when OnNeedPublish supplies the URL. Start or XXX must run before the room, invite and
 * publish calls, because those use call_sdk_. Both also start a timer that reports publish and
 * play byte deltas every 10 seconds until Stop.
 */
package com.aldavia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HbsCallSepClient {
    /**
     * The room id that own_room_id_ and join_room_id_ hold while there is no room.
     */
    static public final int kInvalidRoomId = -1;

    /**
     * Return codes of the public methods and of some listener events. kECSucceed is 0 and each
     * error is negative. OnInviteResult reports every sdk failure as kECPeerIsBusy, and the
     * asynchronous auth failure is reported as kECAuthCheckConnectFailed.
     */
    static public class ErrCode {
        static public final int kECSucceed = 0;
        static public final int kECNullPtr = -2;
        static public final int kECAlreadyOwnRoom = -101;
        static public final int kECCreateRoomFailed = -102;
        static public final int kECNotOwnRoom = -103;
        static public final int kECAlreadyJoinRoom = -104;
        static public final int kECNotJoinRoom = -105;
        static public final int kECAlreadyPublishing = -106;
        static public final int kECNotPublishing = -107;
        static public final int kECRoomTypeError = -108;
        static public final int kECRoomIsPlaying = -109;
        static public final int kECPeerNotFound = -110;
        static public final int kECPeerIsPlaying = -111;
        static public final int kECPeerIsBusy = -112; //communication with peer is busy, try it later
        static public final int kECAuthCheckConnectFailed = -113; //check appid and peerid by connecting auth_check_url failed
    }

    /**
     * Entry handed to OnRoomPeerList, copied from a PeerInfo. The URL and the front-camera flag
     * are not passed on.
     */
    static public class Peer {
        public String peer_id;
        public int rotation_degree = 0;
        public boolean is_publishing = false;
    }

    /**
     * Callbacks to the app. call_listener_ forwards each one after updating this client's state.
     * The boolean from OnBeingInvited goes back to the sdk as 1 or 0.
     */
    public interface MixCallClientListener {
        public void OnAuthCheck(int check_code, String check_msg);
        public void OnServerConnect(int connection_state);
        public void OnCreateRoomResult(int room_id);
        public void OnInviteResult(int err_code, String err_msg, int room_id, String friend_peer_id);
        public boolean OnBeingInvited(int room_id, String room_desc, String friend_peer_id);
        public void OnFromPeerSetVideo(String from_peer_id, boolean is_video_disable, int set_video_bitrate);
        public void OnJoinRoomResult(int err_code, String err_msg, int room_id, int room_type, int room_width, int room_height, String room_owner_peer_id);
        public void OnRoomPeerList(ArrayList<Peer> peer_list);
        public void OnRoomClose(int room_id);
        public void OnRoomPeerJoinInfo(boolean is_quit, String peer_id);
        public void OnRoomPeerPublish(boolean is_stop, String peer_id);
    }
    /**
     * May stay null. The sdk callbacks then still update room and peer state, but forward nothing.
     */
    MixCallClientListener listener_ = null;

    //room info
    public static class Room {
        public int room_id;
        public int room_type;
        public String room_owner_peer_id;
        public int room_peer_count;
    }

    /**
     * Filled by OnRoomListInfo across a batch of calls and rebuilt when a batch index of zero or
     * less arrives.
     */
    private ArrayList<Room> already_room_list_;

    private Context context_;
    private MixCallSdk call_sdk_;
    private String app_id_;
    private String self_peer_id_;
    private String join_room_url_;
    private boolean is_server_connected_ = false;

    /**
     * own_room_* is set from OnCreateRoomResult and join_room_* from OnJoinRoomResult. Because the
     * owner joins its new room automatically, both ids hold the same room after a successful
     * create and join.
     */
    private int own_room_type_ = MixCallSdk.MIXCALL_ROOM_TYPE_UNSET;
    private int own_room_id_ = kInvalidRoomId;
    private int join_room_type_ = MixCallSdk.MIXCALL_ROOM_TYPE_UNSET;
    private int join_room_id_ = kInvalidRoomId;
    /**
     * Per-peer state. A peer from OnRoomPeerListInfo has one object shared by already_peer_list_
     * and peer_info_map_, so later changes from OnRoomPeerPublish show in both maps.
     */
    class PeerInfo {
        public String peer_url; //publish url if for different peer
        public int peer_rotation = 0;
        public boolean is_front_cam = false;
        public boolean is_publishing = false;
    }
    private String room_url_;
    /**
     * Peers of the OnRoomPeerListInfo batch in progress, rebuilt when index 0 arrives and reported
     * whole on the last index.
     */
    private Map<String, PeerInfo> already_peer_list_;

    /**
     * Non-null only between StartPublishImpl and StopPublishImpl. StartPublish and SetPublishVideo
     * use it to tell a running publish from a pending one.
     */
    private RtmpCameraThread publish_;
    private boolean pub_is_front_cam_ = false;
    private int rotation_degree_ = 0;
    private String publish_url_;
    private Surface publish_surface_;
    private int pub_width_;
    private int pub_height_;
    private int pub_fps_;
    private int pub_bitrate_;
    private int pub_samplerate_;
    private int pub_channel_;
    private boolean pub_requested_ = false; //StartPublish asked the sdk, StopPublish has not yet told it to stop
    private boolean pub_video_disabled_ = false; //video disabled before OnNeedPublish started the publisher
    private RtmpPlayerSdk room_player_;
    /**
     * One player per peer id. StartPlayPeer refuses a second player for the same id, and the stop
     * methods remove entries.
     */
    private Map<String, RtmpPlayerSdk> peer_player_map_ = new HashMap<String, RtmpPlayerSdk>();
    /**
     * Peers known in the joined room, plus this peer's own entry from OnNeedPublish until
     * StopPublish. GetPeerRotationDegree, GetPeerIsFrontCam and StartPlayPeer read it.
     */
    private Map<String, PeerInfo> peer_info_map_ = new HashMap<String, PeerInfo>();

    private Timer bytes_timer_;
    private Handler timer_handler_;
    /**
     * Baselines for ReportUseBytes. They hold the totals sent in the last report, minus the totals
     * of publishers and players stopped since then. last_play_timestamp_ is in seconds and is 0
     * while nothing plays.
     */
    private long last_pub_bytes_ = 0;
    private long last_play_bytes_ = 0;
    private long last_play_timestamp_ = 0;

    /**
     * Only stores the context. The sdk is created later by Start or XXX, and the context also goes
     * to each RtmpCameraThread.
     */
    public HbsCallSepClient(Context context) {
        context_ = context;
    }

    public void SetListener_(MixCallClientListener listener) {
        listener_ = listener;
    }

    public void XXX(String app_id, String peer_id, String ip, int port) {
        //in this function,create sdk instance, connect to the server, just like Start()
        //but not send authentication to validate appid and peerid
        self_peer_id_ = peer_id;
        call_sdk_ = new MixCallSdk(context_, app_id, peer_id);
        call_sdk_.SetListener_(call_listener_);
        call_sdk_.XXX(ip, port);

        // Here the timer starts at once, whereas Start starts it only after the auth check returns
        // a non-empty reply.
        CreateTimerToUpdateInfo();
    }

    /**
     * The check URL is plain concatenation with no encoding. For example, app "a" and peer "p"
     * give auth_check_url?appId=a&peerId=p. call_sdk_ is created before the check, so it exists
     * even when the check fails.
     */
    public boolean Start(String app_id, String peer_id, String auth_check_url, boolean is_async) {
        app_id_ = app_id;
        self_peer_id_ = peer_id;
        call_sdk_ = new MixCallSdk(context_, app_id_, self_peer_id_);
        call_sdk_.SetListener_(call_listener_);

        //check appid and peerid first
        String real_check_url = auth_check_url + "?appId=" + app_id + "&peerId=" + peer_id;
        // In async mode the method returns true at once, and a failure reaches listener_ later
        // through call_sdk_.ContextRun. In sync mode it returns the check result, and a failure
        // calls no listener.
        if (is_async)
        {
            new Thread(new Runnable() {
                public void run() {
                    AuthCheckImpl(real_check_url, is_async);
                }
            }).start();
            return true;
        }
        else
        {
            return AuthCheckImpl(real_check_url, is_async);
        }
    }
    /**
     * Stop can run without Start while no room is joined and nothing is published or pending,
     * because QuitRoom and StopPublish then return before touching call_sdk_.
     */
    public void Stop() {
        // The timer is cancelled first; a report already queued or running when call_sdk_ is
        // cleared below finds it null and sends nothing.
        if (bytes_timer_ != null)
        {
            bytes_timer_.cancel();
            bytes_timer_ = null;
        }
        timer_handler_ = null;

        //leave room and stop publishing while the sdk instance still exists
        QuitRoom();
        // QuitRoom already stops publishing inside a room. This call also covers a publish made
        // outside any room, and otherwise returns kECNotPublishing with no effect.
        StopPublish();

        // The sdk is torn down only after the room and publish calls above have used it. The field
        // is then cleared, and ReportUseBytes treats that as stopped.
        if (call_sdk_ != null) {
            call_sdk_.StopPublish();
            call_sdk_.Stop();
            call_sdk_.Delete();
            call_sdk_ = null;
        }

        if (room_player_ != null)
        {
            room_player_.Stop();
            // Taking the stopped player's total out of the baseline keeps the next report delta
            // from going negative.
            last_play_bytes_ -= room_player_.GetPlayTotalBytes();
            room_player_.Delete();
            room_player_ = null;
        }

        StopPlayAllPeer();
        peer_player_map_ = new HashMap<String, RtmpPlayerSdk>();
        peer_info_map_.clear();
    }

    /**
     * Sends a GET with a 5 second connect timeout and reads the body only on HTTP 200, joining its
     * lines with no separator: lines "ab" and "cd" give "abcd". Any other status and each caught
     * exception leave the result empty, which counts as failure. A non-empty body is handed to
     * call_sdk_.Start, and then the report timer starts.
     */
    private boolean AuthCheckImpl(String real_check_url, boolean is_async) {
        String check_result = "";
        try {
            URL url = new URL(real_check_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            final int resp_code = conn.getResponseCode();
            if (resp_code == 200) {
                //request success
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    check_result += line;
                }
                reader.close();
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A 200 reply with an empty body fails the same way as a connection error.
        if (check_result.isEmpty())
        {
            //failed
            if (is_async) {
                call_sdk_.ContextRun(new Runnable() {
                    public void run() {
                        listener_.OnAuthCheck(ErrCode.kECAuthCheckConnectFailed, "CheckServerFailed");
                    }
                });
            }
            return false;
        }
        else {
            // Runs on the new thread when async, so CreateTimerToUpdateInfo builds its Handler
            // there. With no looper on that thread, it uses the main looper.
            call_sdk_.Start(check_result);
            CreateTimerToUpdateInfo();
        }

        return true;
    }

    /**
     * Success only means the sdk accepted the request. The room id arrives in OnCreateRoomResult,
     * which stores own_room_id_ and joins the room. Only own_room_id_ is checked here, and it
     * stays kInvalidRoomId until that callback.
     */
    public int CreateRoom(String room_desc, int width, int height, int bitrate, int fps, int samplerate, int channel) {
        if (own_room_id_ != kInvalidRoomId) {
            return ErrCode.kECAlreadyOwnRoom;
        }

        // The room type is always separate here.
        int room_type = MixCallSdk.MIXCALL_ROOM_TYPE_SEPARATE;
        own_room_type_ = room_type;
        if (call_sdk_.CreateRoom(room_type, room_desc, width, height, bitrate, fps, samplerate, channel)) {
            return ErrCode.kECSucceed;
        }
        else {
            return ErrCode.kECCreateRoomFailed;
        }
    }

    public int DeleteRoom() {
        if (own_room_id_ == kInvalidRoomId)
        {
            return ErrCode.kECNotOwnRoom;
        }

        // Quitting first stops peer players and the publisher while the sdk is still in the room.
        // The sdk is then told to delete it.
        QuitRoom();
        call_sdk_.DeleteRoom();

        // Local state resets right away, without waiting for any sdk confirmation.
        own_room_id_ = kInvalidRoomId;
        own_room_type_ = MixCallSdk.MIXCALL_ROOM_TYPE_UNSET;

        return ErrCode.kECSucceed;
    }

    /**
     * Sends the request only. join_room_id_ is set in OnJoinRoomResult when err_code is 0, so a
     * second JoinRoom before that callback passes this check.
     */
    public int JoinRoom(int room_id) {
        if (join_room_id_ != kInvalidRoomId)
        {
            return ErrCode.kECAlreadyJoinRoom;
        }

        call_sdk_.JoinRoom(room_id);

        return ErrCode.kECSucceed;
    }

    /**
     * Local playback and publishing stop before the sdk quit, and the join state resets at once.
     * Entries in peer_info_map_ are kept.
     */
    public int QuitRoom() {
        if (join_room_id_ == kInvalidRoomId)
        {
            return ErrCode.kECNotJoinRoom;
        }

        StopPlayAllPeer();
        StopPublish();

        call_sdk_.QuitRoom();
        join_room_id_ = kInvalidRoomId;
        join_room_type_ = MixCallSdk.MIXCALL_ROOM_TYPE_UNSET;

        return ErrCode.kECSucceed;
    }

    public int StartPublishDefaultRotation(boolean is_front_cam, Surface surface, int width, int height, int fps, int bitrate, int samplerate, int channel)
    {
        // Front camera gives -90 and back camera gives 90. A back-camera call therefore publishes
        // with rotate_degree 90.
        int rotate_degree = is_front_cam ? -90 : 90;
        return StartPublish(is_front_cam, rotate_degree, surface, width, height, fps, bitrate, samplerate, channel);
    }

    public int StartPublish(boolean is_front_cam, int rotate_degree, Surface surface, int width, int height, int fps, int bitrate, int samplerate, int channel)
    {
        if (publish_ != null)
        {
            return ErrCode.kECAlreadyPublishing;
        }

        // These settings wait for OnNeedPublish, where StartPublishImpl reads them.
        // pub_video_disabled_ is reset so a disable from an earlier publish does not carry over.
        pub_is_front_cam_ = is_front_cam;
        rotation_degree_ = rotate_degree;
        publish_surface_ = surface;
        pub_width_ = width;
        pub_height_ = height;
        pub_fps_ = fps;
        pub_bitrate_ = bitrate;
        pub_samplerate_ = samplerate;
        pub_channel_ = channel;
        pub_requested_ = true;
        pub_video_disabled_ = false;
        call_sdk_.StartPublish(rotate_degree, is_front_cam);

        return ErrCode.kECSucceed;
    }

    /**
     * Removing the self entry means GetPeerRotationDegree on this peer's id returns
     * kECPeerNotFound afterwards.
     */
    public int StopPublish()
    {
        // A publish still waiting for OnNeedPublish is stopped too, so the sdk stops it and a
        // late OnNeedPublish starts nothing.
        if (publish_ != null || pub_requested_)
        {
            pub_requested_ = false;
            call_sdk_.StopPublish();
            publish_surface_ = null;

            peer_info_map_.remove(self_peer_id_);

            StopPublishImpl();
        }
        else
        {
            return ErrCode.kECNotPublishing;
        }

        return ErrCode.kECSucceed;
    }

    /**
     * With a running publisher, a disable request wins and the bitrate is ignored. A bitrate of 0
     * or less with no disable changes nothing. While the publish is only pending, just the disable
     * flag is kept and the bitrate is dropped.
     */
    public int SetPublishVideo(boolean is_video_disable, int set_video_bitrate)
    {
        if (publish_ != null)
        {
            if (is_video_disable)
                publish_.DisableVideo();
            else if (set_video_bitrate > 0)
                publish_.ChangeVideoBitrate(set_video_bitrate);
        }
        else if (pub_requested_)
        {
            // Kept until OnNeedPublish starts the publisher.
            pub_video_disabled_ = is_video_disable;
        }
        else
        {
            return ErrCode.kECNotPublishing;
        }

        return ErrCode.kECSucceed;
    }

    /**
     * No room check here, unlike InvitePeer. The call goes straight to the sdk.
     */
    public void SetRemotePeerVideo(String to_peer_id, boolean is_video_disable, int set_video_bitrate)
    {
        call_sdk_.SetRemotePeerVideo(to_peer_id, is_video_disable, set_video_bitrate);
    }

    /**
     * Needs a joined room. The answer comes later through OnInviteResult.
     */
    public int InvitePeer(String to_peer_id)
    {
        if (join_room_id_ != kInvalidRoomId)
        {
            call_sdk_.InvitePeer(to_peer_id);
        }
        else
        {
            return ErrCode.kECNotJoinRoom;
        }

        return ErrCode.kECSucceed;
    }

    /**
     * The error value -110 comes back through the same int as a rotation. A peer added by
     * OnRoomPeerJoinInfo reports 0 until its publish info arrives.
     */
    public int GetPeerRotationDegree(String peer_id)
    {
        PeerInfo info = peer_info_map_.get(peer_id);
        if (info != null)
            return info.peer_rotation;
        else
            return ErrCode.kECPeerNotFound;
    }

    /**
     * An unknown peer also gives false, the same answer as a back camera.
     */
    public boolean GetPeerIsFrontCam(String peer_id)
    {
        PeerInfo info = peer_info_map_.get(peer_id);
        if (info != null)
            return info.is_front_cam;
        else
            return false;
    }

    /**
     * Plays info.peer_url, which is taken from the peer list batch or the latest OnRoomPeerPublish
     * for that peer.
     */
    public int StartPlayPeer(String peer_id, Surface surface, RtmpPlayerSdk.RtmpPlayerSdkEventListener listener,
                             RtmpPlayerSdk.RtmpPlayerSdkDataListener data_listener)
    {
        PeerInfo info = null;
        if (peer_player_map_.containsKey(peer_id))
        {
            //this peer is already being played
            return ErrCode.kECPeerIsPlaying;
        }

        info = peer_info_map_.get(peer_id);
        if (info != null) {
            // A non-null data_listener makes the player's second constructor argument true.
            boolean is_java_play_audio = data_listener != null;
            RtmpPlayerSdk player = new RtmpPlayerSdk(surface, is_java_play_audio);
            player.SetListener_(listener, data_listener);
            player.Start(info.peer_url);
            peer_player_map_.put(peer_id, player);
        } else {
            return ErrCode.kECPeerNotFound;
        }

        return ErrCode.kECSucceed;
    }

    /**
     * Unknown ids do nothing.
     */
    public void StopPlayPeer(String peer_id) {
        RtmpPlayerSdk player = peer_player_map_.get(peer_id);
        if (player != null) {
            player.Stop();
            // Example: the last report sent a play total of 8000, with this player at 2500, and it
            // stops at 3000. The baseline drops to 5000. The other players' 5500 plus their growth
            // g then reports 500 + g, so this player's last 500 bytes count once.
            last_play_bytes_ -= player.GetPlayTotalBytes();
            player.Delete();

            peer_player_map_.remove(peer_id);
        }
    }

    /**
     * Subtracts each player's total from the baseline, as StopPlayPeer does, then empties the map.
     */
    public void StopPlayAllPeer()
    {
        for (RtmpPlayerSdk peer : peer_player_map_.values())
        {
            peer.Stop();
            last_play_bytes_ -= peer.GetPlayTotalBytes();
            peer.Delete();
        }
        peer_player_map_.clear();
    }

    //////////////////listener of sdk////////////
    private MixCallSdk.MixCallSdkListener call_listener_ = new MixCallSdk.MixCallSdkListener() {
        @Override
        public void OnAuthCheck(int check_code, String check_msg) {
            // Marked connected only when check_code is 1.
            is_server_connected_ = (check_code == 1);

            if (listener_ != null)
                listener_.OnAuthCheck(check_code, check_msg);
        }

        @Override
        public void OnServerConnect(int connection_state) {
            is_server_connected_ = connection_state == MixCallSdk.MIXCALL_CONNECT_SUCCEED;
            if (listener_ != null)
                listener_.OnServerConnect(connection_state);
        }

        @Override
        public void OnCreateRoomResult(int room_id) {
            // A negative id means failure and is still forwarded. On success the owner auto-joins,
            // and if another room is already joined, JoinRoom's kECAlreadyJoinRoom is ignored.
            if (room_id >= 0)
            {
                own_room_id_ = room_id;
                //auto join self created room
                JoinRoom(own_room_id_);
            }

            if (listener_ != null)
                listener_.OnCreateRoomResult(room_id);
        }

        @Override
        public void OnInviteResult(int err_code, String err_msg, int room_id, String friend_peer_id) {
            // Every non-zero sdk code becomes kECPeerIsBusy, while err_msg passes through
            // unchanged.
            if (err_code != 0) {
                err_code = ErrCode.kECPeerIsBusy;
            }

            if (listener_ != null)
                listener_.OnInviteResult(err_code, err_msg, room_id, friend_peer_id);
        }

        @Override
        public int OnBeingInvited(int room_id, String room_desc, String friend_peer_id) {
            // With no listener set, the sdk gets 0.
            int ret = 0;
            if (listener_ != null) {
                ret = listener_.OnBeingInvited(room_id, room_desc, friend_peer_id) ? 1 : 0;
            }

            return ret;
        }

        @Override
        public void OnFromPeerSetVideo(String from_peer_id, boolean is_video_disable, int set_video_bitrate) {
            if (listener_ != null)
                listener_.OnFromPeerSetVideo(from_peer_id, is_video_disable, set_video_bitrate);
        }

        @Override
        public void OnJoinRoomResult(int err_code, String err_msg, int room_id, int room_type, int room_width, int room_height, String room_owner_peer_id, String room_url) {
            // On error the join state stays as it was, but the listener is still told. room_url is
            // stored and not passed on.
            if (err_code == 0) {
                join_room_type_ = room_type;
                join_room_id_ = room_id;

                room_url_ = room_url;
            }

            if (listener_ != null)
                listener_.OnJoinRoomResult(err_code, err_msg, room_id, room_type, room_width, room_height, room_owner_peer_id);
        }

        @Override
        public void OnRoomPeerListInfo(int room_id, int no, int count, String peer_id, int is_publishing, String peer_url, int rotation_degree, boolean is_front_cam) {
            // Peers arrive one call each, with no running from 0 to count - 1. With count 3, calls
            // 0, 1 and 2 arrive, and the list goes out on call 2. Its order follows HashMap
            // iteration.
            if (no == 0)
            {
                //first, create a new peers map
                already_peer_list_ = new HashMap<String, PeerInfo>();
            }

            // An empty room is reported as an empty list right away.
            if (count <= 0)  {
                if (listener_ != null) {
                    ArrayList<Peer> peer_array = new ArrayList<Peer>();
                    listener_.OnRoomPeerList(peer_array);
                }
            }
            else
            {
                PeerInfo info = new PeerInfo();
                info.peer_url = peer_url;
                info.peer_rotation = rotation_degree;
                info.is_front_cam = is_front_cam;
                info.is_publishing = is_publishing == 1;
                already_peer_list_.put(peer_id, info);
                // peer_info_map_ is not cleared between batches, so peers from earlier lists
                // remain in it.
                peer_info_map_.put(peer_id, info);
                if (no == count -1) {
                    if (listener_ != null) {
                        ArrayList<Peer> peer_array = new ArrayList<Peer>();
                        for (Map.Entry<String, PeerInfo> entry : already_peer_list_.entrySet()) {
                            Peer p = new Peer();
                            p.peer_id = entry.getKey();
                            p.rotation_degree = entry.getValue().peer_rotation;
                            p.is_publishing = entry.getValue().is_publishing;
                            peer_array.add(p);
                        }
                        listener_.OnRoomPeerList(peer_array);
                    }
                }
            }
        }

        @Override
        public void OnRoomClose(int room_id) {
            if (listener_ != null)
                listener_.OnRoomClose(room_id);
        }

        @Override
        public void OnRoomPeerJoinInfo(int is_quit, String peer_id) {
            //peer joined or quit already joined room, update peer list
            boolean is_quit_join = is_quit == 1;
            // A quit removes the peer. A join puts a fresh PeerInfo with a null URL, rotation 0
            // and not publishing, replacing any entry already kept for that id.
            if (is_quit_join)
            {
                if (peer_info_map_.containsKey(peer_id))
                    peer_info_map_.remove(peer_id);
            }
            else
            {
                PeerInfo info = new PeerInfo();
                peer_info_map_.put(peer_id, info);
            }

            if (listener_ != null)
                listener_.OnRoomPeerJoinInfo(is_quit_join, peer_id);
        }

        @Override
        public void OnRoomPeerPublish(int is_stop, String peer_id, String peer_url, int rotation_degree, boolean is_front_cam) {
            //peer publish info
            boolean is_stop_publish = is_stop == 1;

            // Events for peers missing from peer_info_map_ are only forwarded. A stop event keeps
            // the last URL and rotation.
            PeerInfo info = peer_info_map_.get(peer_id);
            if (info != null)
            {
                if (is_stop_publish)
                {
                    info.is_publishing = false;
                }
                else
                {
                    info.peer_url = peer_url;
                    info.peer_rotation = rotation_degree;
                    info.is_publishing = true;
                    info.is_front_cam = is_front_cam;
                }

                peer_info_map_.put(peer_id, info);
            }

            if (listener_ != null)
                listener_.OnRoomPeerPublish(is_stop_publish, peer_id);
        }

        @Override
        public void OnNeedPublish(String publish_url) {
            // A callback with no request pending is ignored. That covers a request already
            // cancelled by StopPublish, or a StartPublish that never ran.
            if (!pub_requested_) {
                return;
            }
            publish_url_ = publish_url;

            PeerInfo info = new PeerInfo();
            info.peer_url = publish_url;
            info.peer_rotation = rotation_degree_;
            info.is_front_cam = pub_is_front_cam_;
            // Also lets StartPlayPeer play this peer's own stream by id.
            peer_info_map_.put(self_peer_id_, info); //add self_peer to peer_info_map_, so its rotation can be queried

            StartPublishImpl();
        }

        @Override
        public void OnRoomListInfo(int no, int count, int room_id, int room_type, String owner_peer_id, int peer_count) {
            //room list is only collected, not reported to the listener
            if (no <= 0)
            {
                already_room_list_ = new ArrayList<Room>();
            }

            if (count <= 0)
            {
                if (listener_ != null) {
                }
            }
            else
            {
                Room info = new Room();
                info.room_id = room_id;
                info.room_type = room_type;
                info.room_owner_peer_id = owner_peer_id;
                info.room_peer_count = peer_count;

                already_room_list_.add(info);

                if (no == count - 1)
                {
                    if (listener_ != null) {
                    }
                }
            }
        }
    };

    //private member function
    private void StartPublishImpl()
    {
        // Stopping first keeps at most one camera thread. An empty or null URL leaves publish_
        // null, so the publish stays pending as far as SetPublishVideo is concerned.
        StopPublishImpl();

        if (publish_url_ == null || publish_url_.length() <= 0)
        {
            return;
        }

        RtmpCameraThread.PublishInfo pubinfo = new RtmpCameraThread.PublishInfo();
        pubinfo.width = pub_width_;
        pubinfo.height = pub_height_;
        pubinfo.fps = pub_fps_;
        pubinfo.bitrate = pub_bitrate_;
        pubinfo.sample_rate = pub_samplerate_;
        pubinfo.channel = pub_channel_;
        pubinfo.url = publish_url_;
        publish_ = new RtmpCameraThread(context_);
        publish_.Start(pubinfo, pub_is_front_cam_, publish_surface_);
        // Applies a disable that SetPublishVideo stored while the publish was pending.
        if (pub_video_disabled_)
            publish_.DisableVideo();
    }

    private void StopPublishImpl()
    {
        if (publish_ != null)
        {
            publish_.Stop();
            // Takes the publisher's total out of the baseline, for the same reason as the player
            // stops.
            last_pub_bytes_ -= publish_.GetPublishTotalBytes();
            publish_ = null;
        }
    }

    /**
     * Reports go to the caller's looper if it has one, else to the main looper. Only when neither
     * exists do they run on the Timer thread. The first report fires 10 seconds after the call,
     * then every 10 seconds.
     */
    private void CreateTimerToUpdateInfo()
    {
        if (Looper.myLooper() != null)
            timer_handler_ = new Handler(Looper.myLooper());
        else if (Looper.getMainLooper() != null)
            timer_handler_ = new Handler(Looper.getMainLooper());

        bytes_timer_ = new Timer();
        bytes_timer_.schedule(new TimerTask() {
            @Override
            public void run() {
                //every 10 seconds, update self bytes to media server
                if (timer_handler_ != null)
                {
                    timer_handler_.post(new Runnable() {
                        @Override
                        public void run() {
                            ReportUseBytes();
                        }
                    });
                }
                else
                {
                    ReportUseBytes();
                }

                return;
            }
        }, 10000, 10000);
    }

    /**
     * Reads call_sdk_ once into a local, so the null check and the send use the same reference.
     */
    private void ReportUseBytes()
    {
        MixCallSdk call_sdk = call_sdk_;
        if (call_sdk == null) {
            return; //Stop has run
        }

        //is publishing,and is playing
        long pub_total_bytes = 0;
        long play_total_bytes = 0;
        boolean is_playing = false;
        long play_total_time = 0;

        // The current publisher's running total. It is zero when nothing is publishing, and the
        // baseline then holds only what stopped publishers left.
        if (publish_ != null)
            pub_total_bytes = publish_.GetPublishTotalBytes();

        if (room_player_ != null)
        {
            play_total_bytes += room_player_.GetPlayTotalBytes();
            is_playing = true;
        }

        for (RtmpPlayerSdk peer : peer_player_map_.values())
        {
            if (peer != null)
                play_total_bytes += peer.GetPlayTotalBytes();
            // Set for every map entry, even a null one, so any entry in the map counts as play
            // time.
            is_playing = true;
        }

        if (is_playing) {
            // The first playing tick only records the time and sends 0 seconds. Ticks at second
            // 100 and then 110 send 10 on the second one.
            if (last_play_timestamp_ <= 0)
                last_play_timestamp_ = System.currentTimeMillis() / 1000;
            else {
                long play_stamp = System.currentTimeMillis() / 1000;
                play_total_time = play_stamp - last_play_timestamp_;
                last_play_timestamp_ = play_stamp;
            }
        }
        else {
            // Idle time is no play time: the next playing tick starts counting again.
            last_play_timestamp_ = 0;
        }

        // Sends only what changed since the last report: if the publish total was 5000 bytes last
        // time and is 12000 now, 7000 is sent, and then 12000 is kept as the new baseline. A
        // stopped player or publisher takes its total out of the baseline, so its bytes since the
        // last report still count once and the delta does not go negative.
        call_sdk.SendReportInfo(pub_total_bytes - last_pub_bytes_,
                play_total_bytes - last_play_bytes_,
                play_total_time);

        // These totals become the next baselines. Stop methods lower them further when a player or
        // publisher ends before the next tick.
        last_pub_bytes_ = pub_total_bytes;
        last_play_bytes_ = play_total_bytes;
    }
}
