package managers

import android.os.Handler
import android.os.Looper

/**
 * The handler given to the Goblin SDK (GoblinConfig.handler): its callbacks run on the main thread.
 */
class GoblinHandler : Handler(Looper.getMainLooper())
