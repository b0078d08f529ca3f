// Stand-in for the instrument cluster SDK's receiver contract: the cluster hands one in and
// ClusterNav sends it JSON messages.
package com.mx.external.jsonprotocolsdk;

interface JsonProtocolReceiveInterface {
    void received(String json);
}
