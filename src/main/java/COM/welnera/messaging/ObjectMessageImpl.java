/*
 * JMS object message whose body is one Serializable reference.
 */
package COM.welnera.messaging;

import java.io.Serializable;

import javax.jms.Message;
import javax.jms.ObjectMessage;

public class ObjectMessageImpl extends MessageImpl implements ObjectMessage{
	protected Serializable obj = null;
    
    public void clearBody() {obj = null;}
  
    public void copy (Message message)
    {
    	super.copy(message);
    	// The source must be an ObjectMessageImpl, or the cast throws ClassCastException; the body
    	// reference is shared, not duplicated.
    	obj = ((ObjectMessageImpl)message).obj;
    }
    
	public Serializable getObject() {return obj;}
	
	public void setObject(Serializable obj) {this.obj = obj;}
}
