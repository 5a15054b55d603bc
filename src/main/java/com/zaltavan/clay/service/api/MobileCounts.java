package com.zaltavan.clay.service.api;

/**
 * Badge counts; -1 means the count was never set. Values above 10 are stored as 10 with the
 * matching Plus flag set.
 */
public class MobileCounts
{
    public int    profileViews     = -1;
    public int    friendRequests   = -1;
    public int    messages         = -1;
    public int    notifications    = -1;
    public int    askMeQuestions   = -1;
    public int    askMeAnswers     = -1;
  
    /**
     * If the number of profile views (profileViews)  is greater than 10, it is reduced to 10 and this value is set to true.
    */
    public boolean profileViewsPlus         = false;

    /**
     * If the number of friend requests (friendRequests)  is greater than 10, it is reduced to 10 and this value is set to true.
    */
    public boolean friendRequestsPlus       = false;

    /**
     * If the number of messages (messages)  is greater than 10, it is reduced to 10 and this value is set to true.
    */
    public boolean messagesPlus             = false;

    /**
     * If the number of notifications (notifications)  is greater than 10, it is reduced to 10 and this value is set to true.
    */
    public boolean notificationsPlus        = false;

    /**
     * If the number of questions is greater than 10, it is reduced to 10 and this value is set to true.
    */
    public boolean askMeQuestionsPlus       = false;

    /**
     * If the number of replies is greater than 10, it is reduced to 10 and this value is set to true.
    */
    public boolean askMeAnswersPlus         = false;

    /**
     * Set flag for when this object has new askme answer information
     */
    public boolean hasNewAskMeAnswers             = false;
    public boolean hasNewAskMeQuestions           = false;

    /**
     * Set flag for when this object has new profile view, friend request, message, etc. information
     */
    public boolean hasNewProfileViews              = false;
    public boolean hasNewNotifications             = false;
    public boolean hasNewMessages                  = false;
    public boolean hasNewFriendRequests            = false;
   
    public boolean isPollingRequest = false;
  
    /**
     * A Plus flag is only ever set here, never cleared, so a later call with 3 after a call with
     * 12 leaves the count at 3 but the flag still true.
     */
    public void setProfileViewsCount( int n )
    {
        if( n>10 )
        {
            n = 10;
            profileViewsPlus = true;
        }
        profileViews = n;
    }
    public void setFriendRequestsCount( int n )
    {
        if( n>10 )
        {
            n = 10;
            friendRequestsPlus = true;
        }
        friendRequests = n;
    }
    public void setMessagesCount( int n )
    {
        if( n>10 )
        {
            n = 10;
            messagesPlus = true;
        }
        messages = n;
    }
    public void setNotificationsCount( int n )
    {
        if( n>10 )
        {
            n = 10;
            notificationsPlus = true;
        }
        notifications = n;
    }
    public void setAskMeAnswersCount( int n )
    {
        if( n>10 )
        {
            n = 10;
            askMeAnswersPlus = true;
        }
        askMeAnswers = n;
    }
    public void setAskMeQuestionsCount( int n )
    {
        if( n>10 )
        {
            n = 10;
            askMeQuestionsPlus = true;
        }
        askMeQuestions = n;
    }
  
    /**
     * The "+" suffix shows that the stored value was capped: 12 questions give "10+", 5 give "5",
     * and an unset count gives "-1".
     */
    public String getAskMeQuestionCountString() {
        return askMeQuestions + (askMeQuestionsPlus ? "+" : "");
    }
}
