package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.model.Message;

import io.paperdb.Paper;
import io.paperdb.PaperDbException;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * minimal queue for Messages that have to be handled on another thread than
 * they were received
 * 
 * messages can be dropped if they expire, which is defined in
 * {@link #expiration(Message)}
 */
public class EventMessageQueue {
    /**
     * Expiry times are in minutes, counted from when a message is enqueued.
     */
    private static final int MESSAGE_EXPIRATION_MIN = 10;
    private static final int MESSAGE_EXPIRATION_MIN_SHORT = 2;
    private static final String EVENT_QUEUE_KEY = "Events";
	private static final String EVENT_QUEUE_DB_NAME = "EventQueue";
	private ConcurrentLinkedQueue<Message> queue;
    private OnIncomingMessage subscriber;

    private static EventMessageQueue instance;
	
	@SuppressWarnings("unchecked")
	public EventMessageQueue() {
		try {
			// The stored queue is reloaded, so messages outlive a process restart; with nothing
			// stored it starts empty.
			queue = Paper.book(EVENT_QUEUE_DB_NAME).read(EVENT_QUEUE_KEY, new ConcurrentLinkedQueue<Message>());
		} catch (PaperDbException e){
			// A stored queue that cannot be read is deleted, so the next start does not fail the
			// same way, and the queue begins empty.
			Paper.book(EVENT_QUEUE_DB_NAME).delete(EVENT_QUEUE_KEY);
			queue = new ConcurrentLinkedQueue<Message>();
		}
	}

	private int expiration(Message message) {
		// BUDDY_FRIENDLY is the only type with the 2-minute expiry.
		if (message.what == EventType.BUDDY_FRIENDLY){
			return MESSAGE_EXPIRATION_MIN_SHORT;
		} else {
			return MESSAGE_EXPIRATION_MIN;
		}
	}

	public static EventMessageQueue getInstance(){
        if (instance== null) {
            instance= new EventMessageQueue();
        }
		return instance;
	}

	private int minutes() {
		// Whole minutes since the epoch; for example, 1,700,000,000,000 ms gives 28,333,333, which
		// fits in an int.
		return (int) (System.currentTimeMillis() / 1000 / 60);
	}

	/**
	 * remove all expired messages
	 */
	public void cleanup(){
		Message peek = null;
		// Only expired messages at the head are dropped; the sweep stops at the first head that
		// has not expired, even if a later message has.
		while ((peek=queue.peek())!=null && peek.arg2<minutes()){
			Log.d("KiO", "removing expired message from queue...");
			queue.poll();
		}
	}

	public void enqueue(EventType eventType) {
		Message msg = new Message(eventType);
		enqueue(msg);
	}
	
	public void enqueue(EventType eventType, int arg1) {
		Message msg = new Message(eventType, arg1);
		enqueue(msg);
	}
	
	public void enqueue(EventType eventType, int arg1, Object object) {
		Message msg = new Message(eventType, arg1, object);
		enqueue(msg);
	}

	public void enqueue(EventType type, String data) {
		Message msg = new Message(type, data);
		enqueue(msg);		
	}

	public void enqueue(Message message) {
        // A subscriber that returns true consumes the message, so it is never stored, persisted or
        // given an expiry.
        if (subscriber!=null) {
            if (subscriber.onIncomingMessage(message)) return;
        }
        // arg2 holds the expiry minute; for example, minute 28,333,333 plus 10 gives 28,333,343.
        message.arg2 = minutes()+expiration(message);
		queue.add(message);
		// Enqueue and poll write the whole queue to the store; cleanup changes memory only, so
		// the stored copy catches up at the next enqueue or poll.
		Paper.book(EVENT_QUEUE_DB_NAME).write(EVENT_QUEUE_KEY, queue);
		Log.d("KiO","enqueued message "+message.what+", now enqueued:"+queue.size());
	}

    public OnIncomingMessage getSubscriber() {
        return subscriber;
    }

    /**
	 * retrieves and removes the head of this queue, or returns null if this
	 * queue is empty.
	 * 
	 * @return the first element of this queue, or null if this queue is empty.
	 */
	public Message poll(){
		// Expired messages are removed first, so poll never returns one.
		cleanup();
		Message message = queue.poll();
		if (message != null) {
			Paper.book(EVENT_QUEUE_DB_NAME).write(EVENT_QUEUE_KEY, queue);
		}
		return message;
	}

    public void setSubscriber(OnIncomingMessage incomingMessageListener) {
        this.subscriber = incomingMessageListener;
    }

    public interface OnIncomingMessage {
        /**
         * return true if consumed
         */
        boolean onIncomingMessage(Message message);
    }
}
