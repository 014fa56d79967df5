package ly.img.android.pesdk.backend.model.state.manager

import kotlin.properties.ReadOnlyProperty

/** The owner's StateHandler's instance of the property's type. */
inline fun <reified T : ImglyState> stateHandlerResolve(): ReadOnlyProperty<StateHandlerContext, T> =
    ReadOnlyProperty { owner, _ -> owner.stateHandler.getStateModel(T::class.java) }
