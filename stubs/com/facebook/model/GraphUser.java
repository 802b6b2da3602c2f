// Stand-in for the Facebook 3.x SDK's GraphUser (sign-in service, not served here): the user
// that the stand-in's /me request answers.
package com.facebook.model;

public class GraphUser {
}
