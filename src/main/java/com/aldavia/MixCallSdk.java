/*
 * Wraps a native mixcall_client library behind a Java object. The constructor picks a Looper for a
 * Handler, initialises the native environment, and stores the native handle that each request
 * method passes down. Request methods call native code only while that handle is nonzero, and most
 * of them turn the native int result into a boolean in which 1 means success. Native code calls
 * the public On* methods. Except for OnBeingInvited, each of them packs its arguments into a
 * Bundle under string keys and sends a Message whose what code picks the matching case in
 * NativeEventHandler, which reads the same keys back and calls the listener on the Looper's
 * thread. Set the listener before events are handled and call Delete last; after Delete, request
 * methods do nothing.
 */
package com.aldavia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Callable;

public class MixCallSdk {
	static {
		// Loading happens in a static initialiser, so it runs once when the class is first
		// initialised, before any of the native methods below can be bound; if the library cannot
		// be found, class initialisation fails with an UnsatisfiedLinkError.
		System.loadLibrary("mixcall_client");
	}

	/**
	 * These what codes are shared between the On* senders and the switch in
	 * NativeEventHandler.handleMessage. Each value must stay unique and match its case label, or
	 * an event reaches the wrong listener method or falls into the default branch and is dropped.
	 */
	private final int NATIVE_ON_SERVER_CONNECT = 0;
	private final int NATIVE_ON_CREATE_ROOM_RESULT = 1;
	private final int NATIVE_ON_JOIN_ROOM_RESULT = 2;
	private final int NATIVE_ON_PEER_LIST_INFO = 3;
	private final int NATIVE_ON_ROOM_CLOSE = 4;
	private final int NATIVE_ON_ROOM_PEER_JOININFO = 5;
	private final int NATIVE_ON_ROOM_PEER_PUBLISH = 6;
	private final int NATIVE_ON_NEED_PUBLISH = 7;
	private final int NATIVE_ON_INVITE_RESULT = 8;
	private final int NATIVE_ON_BEING_INVITE = 9;
	private final int NATIVE_ON_ROOM_LIST_INFO = 10;
	private final int NATIVE_ON_AUTH_CHECK = 11;
	private final int NATIVE_ON_REMOTE_SET_VIDEO = 12;
	
	/**
	 * Every On* method and ContextRun go through this handler; it is set only in the constructor.
	 */
	private NativeEventHandler native_ev_handler_ = null;
	
	public MixCallSdk(Context context, String appid, String peerid)
	{
		// Stored here; nothing else in this class reads it.
		context_ = context;

		// Prefer the calling thread's Looper so listener callbacks come back on the thread that
		// built the SDK; a worker thread without a Looper falls back to the main thread.
		if (Looper.myLooper() != null) {
			native_ev_handler_ = new NativeEventHandler(Looper.myLooper());
		} else if (Looper.getMainLooper() != null) {
			native_ev_handler_ = new NativeEventHandler(Looper.getMainLooper());
		}
		
		// The handler is ready before any native call, and EnviromentInit runs before Create, as
		// the native side expects its environment set up first.
		EnviromentInit();
		
		// The returned handle is the key for every later native call; 0 is treated everywhere as
		// no instance, so request methods then do nothing and return false or nothing.
		sdk_handle_ = Create(appid, peerid);
	}
	
	public void SetListener_(MixCallSdkListener listener)
	{
		// A plain assignment; the handler reads listener_ only when each message is handled, so a
		// listener set after an event was sent but before it was handled still receives it.
		listener_ = listener;
	}
	
	public void Delete()
	{
		// Releases the native object once: zeroing sdk_handle_ makes a second Delete, and every
		// later request, a no-op instead of passing a released handle to native code.
		if (0 != sdk_handle_) {
			Delete(sdk_handle_);
			sdk_handle_ = 0;
		}
	}
	
	/**
	 * 设置服务器地址
	 * @param svr_ip
	 * @param svr_port
	 */
	public void XXX(String svr_ip, int svr_port) {
		if (0 != sdk_handle_) {
			// Without a handle the address is silently dropped, so this must follow construction
			// and precede Start.
			XXX(sdk_handle_, svr_ip, svr_port);
		}
	}
	
	public void Start(String auth_url) {
		if (0 != sdk_handle_) {
			// The auth URL goes to native code unchanged; Start returns nothing, so any outcome
			// comes back through the On* callbacks.
			Start(sdk_handle_, auth_url);
		}
	}
	
	public void Stop() {
		if (0 != sdk_handle_) {
			Stop(sdk_handle_);
		}
	}
	
	/**
	 * 1.免连api, 请求获取房间列表信息
	 */
	public void SendGetRoomList() {
		if (0 != sdk_handle_) {
			// The list is not returned here; room entries come back later through OnRoomListInfo,
			// one message per call.
			GetRoomList(sdk_handle_);
		}
	}

	/**
	 * 2.免连api, 根据提供的roomdesc创建一个房间
	 * @param room_type 房间类型
	 * @param room_desc 业务自定义数据
	 * @param width 视频宽
	 * @param height 视频高
	 * @param bitrate 视频码率
	 * @param fps 视频帧率
	 * @param sample_rate 音频采样率
	 * @param channel_count 音频声道数
	 * @return
	 */
	public boolean CreateRoom(int room_type, String room_desc,
			int width, int height, int bitrate, 
			int fps, int sample_rate, int channel_count) {
		
		// 把传递参数base64编码
		byte[] bytes = room_desc.getBytes();
		// Base64.DEFAULT wraps lines and appends a newline, so the text passed to native can hold
		// newline characters; for example the bytes of "ab" encode to "YWI=" plus a newline.
		// OnBeingInvited decodes with the same flag.
		String enc_desc = Base64.encodeToString(bytes, Base64.DEFAULT); 
		
		boolean ret = false;
		if (0 != sdk_handle_) {
			// The parameters go to native in the same order they arrive here; only room_desc is
			// changed before the call.
			int create_ret = CreateRoom(sdk_handle_, room_type, enc_desc, 
					width, height, bitrate, fps,
					sample_rate, channel_count);
			// Any native result other than 1 counts as failure, and a missing handle also gives
			// false; a room id comes back only through OnCreateRoomResult.
			if (1 == create_ret) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * 3.免连api, 删除房间
	 * @return
	 */
	public boolean DeleteRoom() {
		boolean ret = false;
		if (0 != sdk_handle_) {
			// Same mapping as CreateRoom: native 1 gives true, anything else or no handle gives
			// false.
			int delete_ret = DeleteRoom(sdk_handle_);
			if (1 == delete_ret) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * 4.免连api, 加入一个已经创建的房间
	 * @param room_id 房间id
	 * @return
	 */
	public boolean JoinRoom(int room_id) {

		boolean ret = false;
		if (0 != sdk_handle_) {
			// The room id is passed as given; details of the joined room come back through
			// OnJoinRoomResult, not from this boolean.
			int join_ret = JoinRoom(sdk_handle_, room_id);
			if (1 == join_ret) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * 5.免连api, 退出加入的房间
	 * @return
	 */
	public boolean QuitRoom() {
		boolean ret = false;
		if (0 != sdk_handle_) {
			// A true result only reports what the native call returned; passive room closure is
			// reported separately by OnRoomClose.
			int quit_ret = QuitRoom(sdk_handle_);
			if (1 == quit_ret) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * 6.免连api, 向服务器请求推送视频流
	 * @return
	 */
	public boolean StartPublish(int rotation_degree, boolean front_cam) {
		boolean ret = false;
		if (0 != sdk_handle_) {
			int pub_ret = 0;
			// Native code takes the camera flag as an int: true becomes 1 and false becomes 0,
			// with rotation_degree passed unchanged.
			if (front_cam) {
				pub_ret = StartPublish(sdk_handle_, rotation_degree, 1);
			}
			else {
				pub_ret = StartPublish(sdk_handle_, rotation_degree, 0);
			}
			if (1 == pub_ret) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * 7.免连api, 停止自己的推流
	 * @return
	 */
	public boolean StopPublish() {
		boolean ret = false;
		if (0 != sdk_handle_) {
			// Returns true only for a native result of 1.
			int stop_pub_ret = StopPublish(sdk_handle_);
			if (1 == stop_pub_ret) {
				ret = true;
			}
		}
		return ret;
	}
	
	/***
	 * 8.邀请好友连屏
	 * @param friend_peer
	 * 
	 * @return
	 */
	public boolean InvitePeer(String friend_peer) {
		boolean ret = false;
		if (0 != sdk_handle_) {
			// The peer id string goes to native unchanged; the invitation's outcome arrives later
			// through OnInviteResult.
			int invite_ret = InvitePeer(sdk_handle_, friend_peer);
			if (1 == invite_ret) {
				ret = true;
			}
		}
		return ret;
	}
	
	/***
	 * 9.取消邀请好友连屏
	 * @param friend_peer
	 * 
	 * @return
	 */
	public boolean UnInvitePeer(String friend_peer) {
		boolean ret = false;
		if (0 != sdk_handle_) {
			// Mirrors InvitePeer: the same handle check and the same 1-means-true mapping.
			int uninvite_ret = UnInvitePeer(sdk_handle_, friend_peer);
			if (1 == uninvite_ret) {
				ret = true;
			}
		}
		return ret;
	}
	
	/***
	 * 10.我方设置friend方的视频开关
	 * @param friend_peer 连接好友peerId
	 * @param is_video_disable true:关闭视频 false:打开视频
	 * @param bitrate 指定视频码率
	 */
	public void SetRemotePeerVideo(String friend_peer, boolean is_video_disable, int bitrate) {
		// An early return in place of the nested check used elsewhere; the effect is the same,
		// since nothing is sent without a handle.
		if (0 == sdk_handle_) {
			return ;
		}
		// Example: true with bitrate 500 sends 1 and 500 to native; false with the same bitrate
		// sends 0 and 500.
		if (is_video_disable) {
			SetPeerVideo(sdk_handle_, friend_peer, 1, bitrate);
		}
		else {
			SetPeerVideo(sdk_handle_, friend_peer, 0, bitrate);
		}
	}
	
	/***
	 * 11.上报推流字节数、播放字节数和播放时长
	 */
	public void SendReportInfo(long p2cdn_bytes, long cdn2c_bytes, long play_time) {
		if (0 != sdk_handle_) {
			// The three longs pass through by position, so cdn2c_bytes here lands in the native
			// cdn2p_bytes argument.
			ReportPeerInfo(sdk_handle_, p2cdn_bytes, cdn2c_bytes, play_time);
		}
	}

	/***
	 * 12.在context中运行代码, 方便上层开发
	 * @param run
	 */
	public void ContextRun(Runnable run) {
		// Queues the Runnable on the handler's Looper and returns at once; it runs after any
		// messages already queued, on the thread that also runs listener callbacks.
		native_ev_handler_.post(run);
	}
	
	/**
	 * 因为底层的回调是native线程触发的, 在java层来说是非主线程的, 
	 * 所以回调通过native_ev_handler_转发到构造时所在线程的Looper上处理;
	 * Looper.getMainLooper() 只能获取主线程loop;
	 * Looper.myLooper() 获取当前线程的loop
	 */
	
	public void OnAuthCheck(int error, String msg) {
		// obtainMessage takes a Message from the pool with what already set; the keys checkCode
		// and checkMsg must match those read in the NATIVE_ON_AUTH_CHECK case.
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_AUTH_CHECK);
		Bundle bundle_callback = new Bundle();
		bundle_callback.putInt("checkCode", error);
		bundle_callback.putString("checkMsg", msg);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}
	
	public void OnServerConnect(int is_connect, int is_failed, int is_close) {
		// Folds the three native flags into one state, and is_connect wins: (1,1,0) gives SUCCEED,
		// (0,1,0) gives FAILED, and (0,0,1) or (0,0,0) gives CLOSED.
		int connect_state = MIXCALL_CONNECT_CLOSED;
		if (1 == is_connect) {
			connect_state = MIXCALL_CONNECT_SUCCEED;
		}
		else if (1 == is_failed) {
			connect_state = MIXCALL_CONNECT_FAILED;
		}
		// sendMessage only queues the Message, so this native call returns before the listener
		// sees the new state.
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_SERVER_CONNECT);
		Bundle bundle_callback = new Bundle();
		bundle_callback.putInt("connect_state", connect_state);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}
	
	public void OnCreateRoomResult(int room_id) {
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_CREATE_ROOM_RESULT);
		Bundle bundle_callback = new Bundle();
		bundle_callback.putInt("roomId", room_id);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}
	
	public void OnInviteResult(int error, String msg, int room_id, String friend_peer_id) {
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_INVITE_RESULT);
		Bundle bundle_callback = new Bundle();
		bundle_callback.putInt("errCode", error);
		bundle_callback.putString("errMsg", msg);
		bundle_callback.putInt("roomId", room_id);
		bundle_callback.putString("friendPeerId", friend_peer_id);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}
	
	/**
	 * Unlike the other callbacks, this one returns a value to native code, so instead of sending a
	 * Message it runs the listener through HbsThreadHelper.WaitOnThreadRun on native_ev_handler_.
	 * It returns the int taken from the Integer that the helper hands back.
	 */
	public int OnBeingInvited(
			final int room_id, String room_desc, 
			final String friend_peer_id) {
		
		// 解码room_desc
		room_desc = new String(Base64.decode(room_desc, Base64.DEFAULT)); 
		// A final copy is needed because room_desc was reassigned, and the anonymous Callable can
		// capture only effectively final locals.
		final String decoded_room_desc = room_desc;
		
		Log.d("aldavia", "being invited: " + room_id + ", peer: " + friend_peer_id);
		int retval = HbsThreadHelper.WaitOnThreadRun(native_ev_handler_, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				// The null check runs inside the Callable, so it sees listener_ as it is when the
				// Callable runs, not when the native call arrived.
				if (null != listener_) {
					Log.d("aldavia", "being invited call: " + room_id + ", peer: " + friend_peer_id);
					// 阻塞等待
					return listener_.OnBeingInvited(room_id, decoded_room_desc, friend_peer_id);
				}
				// With no listener set, 0 is the value handed back to native code.
				return 0;
			}
		}).intValue();
		Log.d("aldavia", "being invited ret: " + retval);
		return retval;
	}
	
	public void OnFromPeerSetVideo(String friend_peer_id, int is_video_disable, int bitrate) {
		boolean is_video_dis = false;
		// Any nonzero native value means disabled; for example 2 gives true. The handler's
		// isFrontCam checks differ, since they treat only 1 as true.
		if (0 != is_video_disable) {
			is_video_dis = true;
		}
		
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_REMOTE_SET_VIDEO);
		Bundle bundle_callback = new Bundle();
		bundle_callback.putString("friendPeerId", friend_peer_id);
		bundle_callback.putBoolean("isVideoDisable", is_video_dis);
		bundle_callback.putInt("setVideoBitrate", bitrate);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}

	public void OnJoinRoomResult(int error, String msg, int room_id, int room_type, 
			int room_width, int room_height, String room_owner_peer_id, String room_url) {
		// The keys errCode and roomId are also used by OnInviteResult, but the two never clash,
		// because each Message carries its own Bundle.
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_JOIN_ROOM_RESULT);
		Bundle bundle_callback = new Bundle();
		bundle_callback.putInt("errCode", error);
		bundle_callback.putString("errMsg", msg);
		bundle_callback.putInt("roomId", room_id);
		bundle_callback.putInt("roomType", room_type);
		bundle_callback.putInt("roomWidth", room_width);
		bundle_callback.putInt("roomHeight", room_height);
		bundle_callback.putString("roomOwnerPeerId", room_owner_peer_id);
		bundle_callback.putString("roomUrl", room_url);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}
	
	public void OnRoomPeerListInfo(int room_id, int peer_no, int peer_count, String peer_id, int is_publishing, 
			String play_url, int rotation_degree, int is_front_cam) {
		// Each call carries one peer plus its peer_no and peer_count and is sent as its own
		// Message, so the listener receives peers one callback at a time in the order native code
		// reported them.
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_PEER_LIST_INFO);
		Bundle bundle_callback = new Bundle();
		bundle_callback.putInt("roomId", room_id);
		bundle_callback.putInt("peerNo", peer_no);
		bundle_callback.putInt("peerCount", peer_count);
		bundle_callback.putString("peerId", peer_id);
		bundle_callback.putInt("isPublishing", is_publishing);
		bundle_callback.putString("peerPlayUrl", play_url);
		bundle_callback.putInt("rotationDegree", rotation_degree);
		// Stored as the raw int; the handler turns it into a boolean later.
		bundle_callback.putInt("isFrontCam", is_front_cam);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}
	
	public void OnRoomClose(int room_id) {
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_ROOM_CLOSE);
		Bundle bundle_callback = new Bundle();
		bundle_callback.putInt("roomId", room_id);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}
	
	public void OnRoomPeerJoinInfo(int is_quit, String peerid) {
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_ROOM_PEER_JOININFO);
		Bundle bundle_callback = new Bundle();
		// is_quit stays an int all the way to the listener, unlike isFrontCam, which becomes a
		// boolean.
		bundle_callback.putInt("isQuit", is_quit);
		bundle_callback.putString("peerId", peerid);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}
	
	public void OnRoomPeerPublish(int is_stop, String peerid, String play_url, int rotation_degree, int is_front_cam) {
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_ROOM_PEER_PUBLISH);
		Bundle bundle_callback = new Bundle();
		bundle_callback.putInt("isStop", is_stop);
		bundle_callback.putString("peerId", peerid);
		bundle_callback.putString("peerPlayUrl", play_url);
		bundle_callback.putInt("rotationDegree", rotation_degree);
		bundle_callback.putInt("isFrontCam", is_front_cam);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}
	
	public void OnNeedPublish(String pubUrl) {
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_NEED_PUBLISH);
		Bundle bundle_callback = new Bundle();
		// The key publishUrl must match the getString in the NATIVE_ON_NEED_PUBLISH case, or the
		// listener receives null.
		bundle_callback.putString("publishUrl", pubUrl);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}
	
	public void OnRoomListInfo(int room_no, int room_count, int room_id, 
			int room_type, String room_owner_id, int room_peer_count) {
		// As with peer lists, each room arrives as its own Message, with room_no and room_count
		// passed through unchanged.
		Message event_msg = native_ev_handler_.obtainMessage(NATIVE_ON_ROOM_LIST_INFO);
		Bundle bundle_callback = new Bundle();
		bundle_callback.putInt("roomNo", room_no);
		bundle_callback.putInt("roomCount", room_count);
		bundle_callback.putInt("roomId", room_id);
		bundle_callback.putInt("roomType", room_type);
		bundle_callback.putString("roomOwnerId", room_owner_id);
		bundle_callback.putInt("roomPeerCount", room_peer_count);
		event_msg.setData(bundle_callback);
		native_ev_handler_.sendMessage(event_msg);
	}
	
	//////////////////////////////////////////////////////////////////

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectState{}
	
	// MCU服务器连接状态
	public static final int MIXCALL_CONNECT_SUCCEED = 0;
	/**
	 * OnServerConnect picks one of these three values and stores it under connect_state.
	 */
	public static final int MIXCALL_CONNECT_FAILED = 1;
	public static final int MIXCALL_CONNECT_CLOSED = 2;
	
	// 房间类型
	public static final int MIXCALL_ROOM_TYPE_UNSET = 0;
	/**
	 * These are plain ints; the Java side does not check them before CreateRoom passes room_type
	 * to native code.
	 */
	public static final int MIXCALL_ROOM_TYPE_MIX = 1;
	public static final int MIXCALL_ROOM_TYPE_SEPARATE = 2;

	/**
	 * Listener methods receive values after the handler has converted them: is_front_cam and
	 * is_video_disable arrive as booleans though native code sends ints, and OnBeingInvited gets
	 * the Base64-decoded room description and must return the int that goes back to native code.
	 */
	public interface MixCallSdkListener {
		
		// 鉴权检查结果
		void OnAuthCheck(int error, String msg); 
		
		// 11.收到连屏邀请, 该接口需要同步返回结果
		int OnBeingInvited(int room_id, String room_desc, String friend_peer_id);
		
		// 9.连屏邀请处理完成后回调
		// room_id 房间id
		void OnInviteResult(int error, String msg, int room_id, String friend_peer_id);
		
		// 10.我方被好友设置视频开关时回调
		void OnFromPeerSetVideo(String friend_peer_id, boolean is_video_disable, int bitrate);
		
		/**
		 * 1.服务器连接状态
		 */
		void OnServerConnect(@ConnectState int connect_state);
		
		/**
		 * 2.创建房间结果
		 * @param room_id 房间id
		 */
		void OnCreateRoomResult(int room_id);
		
		/**
		 * 3.加入房间的结果回调
		 * @param errcode 错误码
		 * @param error_msg 错误信息
		 * @param room_id 房间id
		 * @param room_type 房间类型
		 * 			1:混合视频, 2, 分离视频
		 * @param room_width 房间混合流的宽和高
		 * @param room_height
		 * @param room_owner_peer_id 房主peerid
		 * @param room_url 房间混合流播放地址
		 */
		void OnJoinRoomResult(int errcode, String error_msg, int room_id, int room_type, int room_width,
				int room_height, String room_owner_peer_id, String room_url);
		
		/**
		 * 4.房间内当前视频列表信息
		 * @param room_id
		 * @param peer_no 该peer编号
		 * @param peer_count 总peer数量
		 * @param peer_id
		 * @param is_publishing 是否在推流
		 * @param play_url 该peer的分离流播放地址
		 */
		void OnRoomPeerListInfo(int room_id, int peer_no, int peer_count, String peer_id, int is_publishing,
				String play_url, int rotation_degree, boolean is_front_cam); // 视频信息
		
		/**
		 * 5.被动退出房间(房间结束)
		 */
		void OnRoomClose(int room_id);
		
		/**
		 * 6.房间内有某人出入房间
		 * @param is_quit 1.有人退出 0:有人加入
		 * @param peerid
		 */
		void OnRoomPeerJoinInfo(int is_quit, String peerid);
		
		/**
		 * 7.房间内有某人推流情况
		 * @param is_stop 1.该peer停止推流 0:该peer开始推流
		 * @param peerid
		 * @param play_url 该peer的分离流播放地址
		 */
		void OnRoomPeerPublish(int is_stop, String peerid, String play_url, int rotation_degree, boolean is_front_cam);
		
		/**
		 * 8.收到可推流通知
		 * @param publish_url 服务器分配的推流地址, 进行推流即可
		 */
		void OnNeedPublish(String publish_url);
		
		// 11.房间列表信息
		void OnRoomListInfo(int room_no, int room_count, int room_id, 
				int room_type, String room_owner_id, int room_peer_count);
		
	}
	
	/**
	 * Package-private, so other classes in com.aldavia can also assign it directly, bypassing
	 * SetListener_.
	 */
	MixCallSdkListener listener_ = null;
	private Context context_ = null;
	//////////////////////////////////////////////////////////////////
	
    private long sdk_handle_ = 0;
    /**
     * Called from the constructor before Create.
     */
    private native void EnviromentInit();
    
    /**
     * Its return value becomes sdk_handle_; 0 stands for no instance throughout this class.
     */
    private native long Create(String appid, String peerid);
    private native void Delete(long handle);
    private native void XXX(long sdk_handle, String svr_ip, int svr_port);
    private native void Start(long handle, String authurl);
    private native void Stop(long handle);
    
    // 1
    private native void GetRoomList(long handle);
    // 2
    private native int CreateRoom(long handle, 
    		int roomtype, String room_desc, int width, 
    		int height, int bitrate, int fps,
    		int sample_rate, int channel_count);
    // 3
    private native int DeleteRoom(long handle);
    // 4
    private native int JoinRoom(long handle, int room_id);
    // 5
    private native int QuitRoom(long handle);
    // 6
    private native int StartPublish(long handle, int rotation_degree, int is_front_cam);
    // 7
    private native int StopPublish(long handle);
    
    // 8
    private native int InvitePeer(long handle, String to_peerid);
    // 9
    private native int UnInvitePeer(long handle, String to_peerid);
    
    // 10
    private native void SetPeerVideo(long handle, String to_peerid, int is_video_disable, int bitrate);
    
    // 11
    private native void ReportPeerInfo(long handle, long p2cdn_bytes, long cdn2p_bytes, long play_time);
    
    
    //////////////////////////////////////////////////////////////////
	private class NativeEventHandler extends Handler {
		
		/**
		 * The Looper chosen by the constructor decides which thread runs handleMessage.
		 */
		public NativeEventHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			// Each case reads back the Bundle keys written by the matching On* method and first
			// checks listener_, so events are dropped while no listener is set. A key that is
			// missing yields 0 from getInt and null from getString.
			switch (msg.what) {
				case NATIVE_ON_SERVER_CONNECT:
					if (null != listener_) {
						Bundle data = msg.getData();
						listener_.OnServerConnect(
								data.getInt("connect_state"));
					}
					break;
				case NATIVE_ON_CREATE_ROOM_RESULT: {
					if (null != listener_) {
						Bundle data = msg.getData();
						listener_.OnCreateRoomResult(
								data.getInt("roomId")
								);
					}
					break;
				}
				case NATIVE_ON_JOIN_ROOM_RESULT:
					if (null != listener_) {
						Bundle data = msg.getData();
						listener_.OnJoinRoomResult(
								data.getInt("errCode"),
								data.getString("errMsg"),
								data.getInt("roomId"),
								data.getInt("roomType"),
								data.getInt("roomWidth"),
								data.getInt("roomHeight"),
								data.getString("roomOwnerPeerId"),
								data.getString("roomUrl")
								);		
					}			
					break;
				case NATIVE_ON_PEER_LIST_INFO: {
					if (null != listener_) {
						Bundle data = msg.getData();
						// Only 1 becomes true; 0 or any other value gives false.
						boolean is_front_cam = false;
						if (1 == data.getInt("isFrontCam")) {
							is_front_cam = true;
						}
						listener_.OnRoomPeerListInfo(
								data.getInt("roomId"),
								data.getInt("peerNo"),
								data.getInt("peerCount"),
								data.getString("peerId"),
								data.getInt("isPublishing"),
								data.getString("peerPlayUrl"),
								data.getInt("rotationDegree"),
								is_front_cam
								);
					}
					break;
				}
				case NATIVE_ON_ROOM_CLOSE: {
					if (null != listener_) {
						Bundle data = msg.getData();
						listener_.OnRoomClose(
								data.getInt("roomId")
								);
					}
				} break;
				case NATIVE_ON_ROOM_PEER_JOININFO: {
					if (null != listener_) {
						Bundle data = msg.getData();
						listener_.OnRoomPeerJoinInfo(
								data.getInt("isQuit"),
								data.getString("peerId")
								);
					}
				} break;
				case NATIVE_ON_ROOM_PEER_PUBLISH: {
					if (null != listener_) {
						Bundle data = msg.getData();
						boolean is_front_cam = false;
						// Same conversion as the peer-list case: only a stored 1 means front
						// camera.
						if (1 == data.getInt("isFrontCam")) {
							is_front_cam = true;
						}
						listener_.OnRoomPeerPublish(
								data.getInt("isStop"),
								data.getString("peerId"),
								data.getString("peerPlayUrl"),
								data.getInt("rotationDegree"),
								is_front_cam
								);
					}
				} break;
				case NATIVE_ON_NEED_PUBLISH: {
					if (null != listener_) {
						Bundle data = msg.getData();
						listener_.OnNeedPublish(
								data.getString("publishUrl")
								);
					}
				} break;
				case NATIVE_ON_INVITE_RESULT: {
					if (null != listener_) {
						Bundle data = msg.getData();
						listener_.OnInviteResult(
								data.getInt("errCode"),
								data.getString("errMsg"),
								data.getInt("roomId"),
								data.getString("friendPeerId")
								);
					}
				} break;
				case NATIVE_ON_BEING_INVITE: {
					if (null != listener_) {
						Bundle data = msg.getData();
						// The Bundle is read with roomDesc and friendPeerId keys; a key that is
						// absent yields null here.
						listener_.OnBeingInvited(
								data.getInt("roomId"),
								data.getString("roomDesc"),
								data.getString("friendPeerId")
								);
					}
				} break;
				case NATIVE_ON_ROOM_LIST_INFO: {
					if (null != listener_) {
						Bundle data = msg.getData();
						listener_.OnRoomListInfo(
								data.getInt("roomNo"),
								data.getInt("roomCount"),
								data.getInt("roomId"),
								data.getInt("roomType"),
								data.getString("roomOwnerId"),
								data.getInt("roomPeerCount")
								);
					}
				} break;
				case NATIVE_ON_AUTH_CHECK: {
					if (null != listener_) {
						Bundle data = msg.getData();
						listener_.OnAuthCheck(
								data.getInt("checkCode"),
								data.getString("checkMsg")
								);
					}
				} break;
				case NATIVE_ON_REMOTE_SET_VIDEO: {
					if (null != listener_) {
						Bundle data = msg.getData();
						// getBoolean reads the value that OnFromPeerSetVideo already converted, so
						// no int check is needed here.
						listener_.OnFromPeerSetVideo(
								data.getString("friendPeerId"),
								data.getBoolean("isVideoDisable"),
								data.getInt("setVideoBitrate")
								);
					}
				} break;
				// Unknown what codes are ignored without logging.
				default:
					break;
			}
		}
	}

};
