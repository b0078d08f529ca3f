// Stand-in for the instrument cluster SDK's binder contract, which can't be had here: the members
// that JsonProtocolService implements.
package com.mx.external.jsonprotocolsdk;

import android.view.Surface;
import com.mx.external.jsonprotocolsdk.JsonProtocolReceiveInterface;

interface IJsonProtocolAidlInterface {
    void request(String s1, String s2);
    void setJsonProtocolReceive(String caller, JsonProtocolReceiveInterface receiver);
    void bindEnlargeMap(in Surface surface, String s1, String s2);
}
