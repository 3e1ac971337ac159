package app.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * ListView adapter of a complaint thread (row_chat_message): the user's own messages at the end
 * side, replies at the start side.
 */
public class ChatAdapter extends ArrayAdapter<ChatMessage> {

    public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
        super(context, R.layout.row_chat_message, messages);
    }

    public void addMessage(ChatMessage message) {
        add(message);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_chat_message, parent, false);
        ChatMessage message = getItem(position);
        LinearLayout bubble = view.findViewById(R.id.chat_bubble);
        bubble.setGravity("right".equals(message.getPosition()) ? Gravity.END : Gravity.START);
        ((TextView) view.findViewById(R.id.chat_sender)).setText(message.getSender());
        ((TextView) view.findViewById(R.id.chat_message)).setText(message.getMessage());
        ((TextView) view.findViewById(R.id.chat_time)).setText(message.getTime());
        return view;
    }
}
