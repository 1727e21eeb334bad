/*
 * Shows a chat conversation as list rows, each drawn as a system notice, a message from the
 * current user on the right, or someone else's message on the left. Each row is built once per
 * kind, and a MessageHolder in the row's tag records that kind so recycled rows are reused only
 * for the same kind. Messages are kept in a list with a set of their send times. setMessages
 * replaces the list, while addMessage and addMessages append to it; messages whose send time is
 * already held are skipped.
 */
package com.lorsato.events.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.model.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * getCount and getItem are overridden to read the messages field, so the ArrayAdapter's own item
 * storage is never filled or used.
 */
public class ChatAdapter extends ArrayAdapter<ChatMessage> {
	
	public static final String TAG = ChatAdapter.class.getSimpleName();
	
	private Context context;
    private int layoutResourceId;
    private List<ChatMessage> messages = null;
    
    /**
     * Holds the sentAt millisecond of every held message and is used as the duplicate key: a
     * second message sent in the same millisecond as a held one is not added, even if its content
     * differs.
     */
    private HashSet<Long> timestamps = null;
    
    /**
     * The two flags record which kind of row the view was built for. A left row leaves both false,
     * and a system row fills only message, leaving author, time and avatar null.
     */
    static class MessageHolder {
    	TextView message;
    	TextView author;
    	TextView time;
    	NetworkImageView avatar;
    	
    	boolean isRightDisplayed = false;
    	boolean isSystem = false;
    }

	public ChatAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
		
		this.context = context;
		this.layoutResourceId = layoutResourceId;
	}
	
	@Override
	public int getCount() {
		return (messages == null) ? 0 : messages.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return messages.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage chat = getItem(position);
		MessageHolder holder;
        
        // For example, a recycled row built for the current user has isRightDisplayed true, so
        // offering it for someone else's message (isFromCurrentUser false) fails this check and a
        // fresh row is inflated.
        if (convertView == null || ((MessageHolder)convertView.getTag()).isRightDisplayed != chat.isFromCurrentUser() ||
        		((MessageHolder)convertView.getTag()).isSystem != chat.isSystem()) { // only reuse a row laid out for the same system/right/left type
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = inflater.inflate(layoutResourceId, parent, false);
        	holder = new MessageHolder();
        	
        	// A single layout holds all three variants, and the kind is chosen only by which of
        	// the three containers is left visible.
        	if (chat.isSystem()) {
        		// Disable left/right side, show system message
        		holder.message = (TextView) convertView.findViewById(R.id.chat_notification_text);
	            
	            convertView.findViewById(R.id.chat_message_left).setVisibility(View.GONE);
	            convertView.findViewById(R.id.chat_message_right).setVisibility(View.GONE);
	            convertView.findViewById(R.id.chat_notification).setVisibility(View.VISIBLE);
	            
	            holder.isSystem = true;
        	} else if (chat.isFromCurrentUser()) {
        		// Show right side, hide left
	            holder.author = (TextView) convertView.findViewById(R.id.chat_message_right_author);
	            holder.message = (TextView) convertView.findViewById(R.id.chat_message_right_text);
	            holder.time = (TextView) convertView.findViewById(R.id.chat_message_right_time);
	            holder.avatar = (NetworkImageView) convertView.findViewById(R.id.chat_message_right_profile_pic);
	            
	            convertView.findViewById(R.id.chat_message_left).setVisibility(View.GONE);
	            convertView.findViewById(R.id.chat_message_right).setVisibility(View.VISIBLE);
	            convertView.findViewById(R.id.chat_notification).setVisibility(View.GONE);
	            
	            holder.isRightDisplayed = true;
        	} else {
        		// Show left side, hide right
        		holder.author = (TextView) convertView.findViewById(R.id.chat_message_author);
        		holder.message = (TextView) convertView.findViewById(R.id.chat_message_text);
                holder.time = (TextView) convertView.findViewById(R.id.chat_message_time);
                holder.avatar = (NetworkImageView) convertView.findViewById(R.id.chat_message_profile_pic);
                
                convertView.findViewById(R.id.chat_message_left).setVisibility(View.VISIBLE);
	            convertView.findViewById(R.id.chat_message_right).setVisibility(View.GONE);
	            convertView.findViewById(R.id.chat_notification).setVisibility(View.GONE);
                
                // Only left rows get the wrap listener, because its layout rules name the
                // left-side text and picture ids.
                realignTextIfNeeded(holder.time, convertView.findViewById(R.id.chat_message_time_container));
        	}
        	
            convertView.setTag(holder);
        } else {
        	holder = (MessageHolder)convertView.getTag();
        }
        
        // The null checks below are what let system rows share this binding code, since their
        // holder has only message set.
        holder.message.setText(chat.getContent());
        
        if (holder.author != null) {
	        holder.author.setText(chat.getAuthorName());
        }
        
        if (holder.time != null) {
        	holder.time.setText(chat.getFormattedTime());
        }
        
        if (holder.avatar != null) {
        	holder.avatar.setImageUrl(LorsaTo.theApp.getApi().getPersonProfileImageUrl(chat.getAuthorId(), 100, true), NetworkManager.getInstance(context).getImageLoader());
        }
        
        return convertView;
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so later adds go into that list. The time set is
	 * rebuilt from it, but duplicates already inside the given list are neither removed nor is the
	 * list sorted.
	 */
	public void setMessages(List<ChatMessage> messages) {
		this.messages = messages;
		
		timestamps = new HashSet<Long>();
		for (ChatMessage m : messages) {
			timestamps.add(m.getSentAt().getTime());
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Appends without sorting, so the new message goes last whatever its time. A null message is
	 * ignored. notifyDataSetChanged still runs when the message is skipped as a duplicate.
	 */
	public void addMessage(ChatMessage message) {
		if (message != null) {
			if (this.messages == null) {
				this.messages = new ArrayList<ChatMessage>();
			}
			
			if (timestamps == null) {
				timestamps = new HashSet<Long>();
			}
			
			if (timestamps.add(message.getSentAt().getTime())) {
				this.messages.add(message);
			}
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Merges a batch, then sorts the whole list by ChatMessage's natural ordering. For example,
	 * holding messages at times 10 and 30 and adding 20 and 30 keeps 20, drops the second 30, and
	 * sorts to 10, 20, 30.
	 */
	public void addMessages(List<ChatMessage> messages) {
		if (this.messages == null) {
			this.messages = new ArrayList<ChatMessage>();
		}
		
		if (timestamps == null) {
			timestamps = new HashSet<Long>();
		}
		
		for (ChatMessage m : messages) {
			if (timestamps.add(m.getSentAt().getTime())) {
				this.messages.add(m);
			}
		}
		
		Collections.sort(this.messages);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Does nothing until both collections exist. Otherwise it empties them in place, so a list
	 * passed to setMessages is emptied for its caller too.
	 */
	public void clearMessages() {
		if (messages != null && timestamps != null) {
			messages.clear();
			timestamps.clear();
			
			notifyDataSetChanged();
		}	
	}
	
	private void realignTextIfNeeded(final TextView tv, final View container) {
		// When the time text wraps, shrink it and move its container below the message. The
		// listener sits on the row's own view, so it goes with the row and runs when it is laid out.
		tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() { 
			@Override 
		    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) { 
		        // A single line of time text leaves the layout untouched. Once the text wraps, the
		        // smaller text size and the new parameters trigger a further layout pass.
		        if (tv.getLineCount() > 1) {
		        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			        tv.setLayoutParams(lp);
			        // TextView.setTextSize(float) takes scaled pixels (sp), so this is 10sp.
			        tv.setTextSize(10.0f);
			        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        lp2.addRule(RelativeLayout.BELOW, R.id.chat_message_text);
			        lp2.addRule(RelativeLayout.RIGHT_OF, R.id.chat_message_profile_pic);
			        
			        container.setLayoutParams(lp2);
		        }
		    } 
		});
	}

}
