package util

/** Held by ProgramGuide but never read; nothing calls a member of it. */
class Clock
