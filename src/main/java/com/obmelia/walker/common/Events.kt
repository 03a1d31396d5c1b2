package com.obmelia.walker.common

/** Ads were switched on: screens reload their ads. */
class AdEnableEvent

/** UserInfoManager's coins changed. */
class CoinsChangedEvent

/** A reward held a fragment of the luck draw's collect-the-fragments prize. */
class HuaweiFragmentChangedEvent

/** The user logged in. */
class LoginEvent

/** The task lists are to be loaded again. */
class RefreshTaskEvent

/** UserInfoManager's steps-to-coins rate changed. */
class StepToCoinsRateChangedEvent

/** The user or the user's info changed. */
class UserInfoChangedEvent

/** WeChat reported a share as sent. */
class WXShareSuccessEvent
