/*
 * Minimal JMS Topic that only stores and returns the name given at construction.
 */
package COM.welnera.messaging;

import javax.jms.Topic;

public class TopicImpl implements Topic
{
    protected String topicName = null;
    public TopicImpl(String p_topicName)
    {
      topicName = p_topicName;
    }
    public String getTopicName() { return topicName;}
}
