package ly.img.android.pesdk.backend.model.constant

/** How a settings value behaves on revert. */
enum class RevertStrategy {
  /**
   * The only strategy; every ValueImp in TrimSettings is given it.
   */
  NONE
}
