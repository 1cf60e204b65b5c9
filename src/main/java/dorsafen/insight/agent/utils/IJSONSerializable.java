package dorsafen.insight.agent.utils;

import org.json.JSONObject;

/**
 * Information that the agent sends as one JSON object.
 */
public interface IJSONSerializable {
    JSONObject toJSON();
}
