/*
 * JMS text message whose body is one String, reset to null by clearBody.
 */
package COM.welnera.messaging;

import javax.jms.Message;
import javax.jms.TextMessage;

public class TextMessageImpl extends MessageImpl implements TextMessage {
    protected String text = null;
    
    public void clearBody() {text = null;}
  
    public void copy (Message message)
    {
      super.copy(message);
    	// The source must be a TextMessageImpl, or the cast throws ClassCastException.
    	text = ((TextMessageImpl)message).text;
    }
    
	public String getText() {return text;}
	public void setText(String text) {this.text = text;}
}
