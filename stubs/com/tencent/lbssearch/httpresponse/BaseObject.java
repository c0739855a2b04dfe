// Stand-in for the Tencent LBS search SDK's BaseObject: the common type of search results.
package com.tencent.lbssearch.httpresponse;

public class BaseObject {
}
