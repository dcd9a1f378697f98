package ru.drasazo.ordermachine.model;

import org.json.JSONObject;

/**
 * A statistics record; it is a JSON object itself, so it is posted nested under "stat".
 */
public class Stat extends JSONObject {
}
