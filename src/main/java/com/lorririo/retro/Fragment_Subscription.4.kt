package com.lorririo.retro

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.focus.FocusRequester
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.lorririo.retro.argonui.Button_RoundCorners
import com.lorririo.retro.argonui.LocalLayoutInfo
import com.lorririo.retro.argonui.kBannerHeight
import com.lorririo.retro.argonui.kTextStyle
import com.lorririo.retro.argonui.kUnits
import com.lorririo.retro.theming.kColor_ArgonBlue
import com.lorririo.retro.theming.kColor_White

class Fragment_Subscription : ComposeFragment() {


    //-----------------------------------------------------------------------------------------------
    private data class SubscriptionProductDetails(
        val skuDetails: SkuDetails,
        val title: String,
        val introPricingPhase: ProductDetails.PricingPhase?,
        val regularPricingPhase: ProductDetails.PricingPhase,
        val productDetails: ProductDetails? = null
    )

}

//-----------------------------------------------------------------------------------------------
// A single subscription title and message on a rounded ArgonBlue panel.
@Composable
private fun ShowOneSubscription_Simple(
    subscriptionTitle: String,
    message: String
) {
    val borderThickness : Dp = LocalLayoutInfo.current.buttonBorderThickness
    val roundedRadius : Dp = LocalLayoutInfo.current.roundedRadius
    val backgroundColor : Color = kColor_ArgonBlue

    Box(
        modifier = Modifier
            .aspectRatio(3f)
            .background(backgroundColor, RoundedCornerShape(roundedRadius))
            .padding(horizontal = 6 * borderThickness, vertical = 4 * borderThickness)
    ){
        ShowOneSubscription(
            subscriptionTitle = subscriptionTitle,
            message = message
        )
    }
}


//-----------------------------------------------------------------------------------------------
@Composable
private fun Show_Banner(hasSubscription: Boolean) {
    val imageHeight : Dp = kBannerHeight()

    // Six layout units; used for both paddings below.
    val paddingVertical : Dp = 6 * kUnits()

    var modifier : Modifier = Modifier
    // Order matters: the height covers the white fill, the first padding leaves white bands of
    // paddingVertical above and below the blue fill, and the second padding insets the image
    // inside the blue band. The image gets imageHeight minus 4 × paddingVertical of height.
    modifier = modifier.height(imageHeight)
    modifier = modifier.background(kColor_White)
    modifier = modifier.padding(vertical = paddingVertical)
    modifier = modifier.background(kColor_ArgonBlue)
    modifier = modifier.padding(vertical = 1 * paddingVertical)

    Box (
        modifier = modifier
    ){
        Image(
            painter = painterResource(if (hasSubscription) R.drawable.premium else R.drawable.premium_go),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .align(Alignment.Center)
        )
    }
}

//-----------------------------------------------------------------------------------------------
// Text lines on the left, a "Subscribe" button on the right.
@Composable
private fun Show_OneAmazonSubscribePanel(
    modifier: Modifier = Modifier,
    line1: String? = null,
    line2a: String? = null,
    line2b: String? = null,
    line3: String? = null,
    onClick: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null,
) {
    // A null part adds nothing, so line2a = "A" and line2b = null give "A". The result is only
    // shown when at least one part is non-null.
    val line2c : String = (line2a ?: "" ) + (line2b ?: "")

    val textStyleNormal = kTextStyle().copy(
        fontWeight = FontWeight.Normal,
    )

    val textStyleBold = kTextStyle().copy(
        fontWeight = FontWeight.Bold,
    )

    val layoutInfo = LocalLayoutInfo.current
    val borderThickness : Dp = layoutInfo.buttonBorderThickness
    val roundedRadius : Dp = layoutInfo.roundedRadius
    // The rounded background sits outside the padding, so the panel colour reaches the edges.
    val baseModifier = modifier.background(kColor_ArgonBlue, RoundedCornerShape(roundedRadius))

    Box(
        modifier = baseModifier
            .padding(horizontal = 6 * borderThickness, vertical = 4 * borderThickness)
    ){
        Box (
            modifier = Modifier
                .fillMaxWidth(0.55f)
                .align(Alignment.CenterStart)
        ) {
            AutoSizeText(
                lines = mutableListOf<AutoSizeTextLine>().apply {
                    line1?.let { l1 ->
                        add(AutoSizeTextLine(
                            line = l1,
                            style = textStyleNormal,
                            maxLines = 1
                        ))
                    }

                    if (line2a != null || line2b != null) {
                        add(
                            AutoSizeTextLine(
                                line = line2c,
                                weight = 2f,
                                maxLines = 1,
                                style = textStyleBold
                            )
                        )
                    }

                    line3?.let { l3 ->
                        add(AutoSizeTextLine(
                            line = l3,
                            style = textStyleBold,
                            maxLines = 1
                        ))
                    }
                }
            )
        }

        Button_RoundCorners(
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .fillMaxHeight(0.65f)
                .align(Alignment.CenterEnd),
            title = "Subscribe",
            onClick = onClick,
            borderThickness = borderThickness,
            cornerRadius = roundedRadius,
        )
    }
}
