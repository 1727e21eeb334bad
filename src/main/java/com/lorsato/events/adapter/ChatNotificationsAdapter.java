/*
 * Lists chat conversations, one row per Chat, showing the event name, the last message text, the
 * members and the creator's picture, with an unread badge. Rows are recycled through a ChatHolder
 * kept in the row tag. The holder also records the chat's event and chat ids. setChats replaces
 * the list reference and asks the list to redraw.
 */
package com.lorsato.events.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.model.Chat;

import java.util.List;

/**
 * getCount and getItem read the chats field, so the ArrayAdapter's own storage stays empty and the
 * super constructor receives no items.
 */
public class ChatNotificationsAdapter extends ArrayAdapter<Chat> {
	
	public static final String TAG = ChatNotificationsAdapter.class.getSimpleName();
	
	private Context context;
    private int layoutResourceId;
    private List<Chat> chats = null;
    
    public static class ChatHolder {
    	TextView eventName;
    	TextView lastMessage;
    	TextView attendees;
    	TextView unreadCount;
    	
    	/**
    	 * Public and refreshed on every bind, so code that reads the row's tag gets the ids of the
    	 * chat shown now, not of the one the recycled row first showed.
    	 */
    	public String eventId;
    	public String chatId;
    	
    	NetworkImageView picture;
    }
    
    public ChatNotificationsAdapter(Context mContext, int layoutRes, List<Chat> chats) {
		super(mContext, layoutRes);
		
		this.context = mContext;
		this.layoutResourceId = layoutRes;
		
		// The list is kept as given, not copied, and may be null, in which case getCount reports
		// 0.
		this.chats = chats;
	}

	@Override
	public int getCount() {
		return (chats == null) ? 0 : chats.size();
	}

	@Override
	public Chat getItem(int position) {
		return chats.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Chat chat = getItem(position);
		ChatHolder holder;
        
        if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = inflater.inflate(layoutResourceId, parent, false);
        	
        	holder = new ChatHolder();
        	holder.eventName = (TextView) convertView.findViewById(R.id.chat_event_name);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.chat_last_message);
            holder.attendees = (TextView) convertView.findViewById(R.id.chat_attendees);
            holder.unreadCount = (TextView) convertView.findViewById(R.id.chat_unread_count);
            holder.picture = (NetworkImageView) convertView.findViewById(R.id.chat_author_pic);
            
            convertView.setTag(holder);
        } else {
        	holder = (ChatHolder)convertView.getTag();
        }
        
        holder.eventName.setText(chat.getEventName());
        
        if (chat.getLastMessage() != null) {
        	holder.lastMessage.setText(chat.getLastMessage().getContent());
        } else {
        	// The text is cleared explicitly, because a recycled row would otherwise still show
        	// the previous chat's last message.
        	holder.lastMessage.setText("");
        }
        
        holder.attendees.setText(chat.getFormattedMembers());
        
        holder.picture.setImageUrl(LorsaTo.theApp.getApi().getPersonProfileImageUrl(chat.getCreatorId(), 100, true), NetworkManager.getInstance(context).getImageLoader());
        
        holder.eventId = chat.getEventId();
        holder.chatId = chat.getId();
        
        // The badge shows only for counts above 0 and is hidden otherwise, so a recycled row does
        // not keep an old count.
        if (chat.getUnreadCount() > 0) {
        	holder.unreadCount.setText(String.valueOf(chat.getUnreadCount()));
        	holder.unreadCount.setVisibility(View.VISIBLE);
        } else {
        	holder.unreadCount.setVisibility(View.GONE);
        }
        
        return convertView;
	}
	
	/**
	 * Changes the caller makes to the passed list later show only after the next
	 * notifyDataSetChanged.
	 */
	public void setChats(List<Chat> chats) {
		this.chats = chats;
		
		notifyDataSetChanged();
	}

}
