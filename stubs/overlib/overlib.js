// STAND-IN for the overLIB popup library, which no package registry serves. It knows only what
// the portlet calls: overlib(text, FGBACKGROUND, image, WIDTH, w, HEIGHT, h, ABOVE) shows a box
// with that background image by the mouse, and nd() hides it.

var FGBACKGROUND = 1, WIDTH = 2, HEIGHT = 3, ABOVE = 4;
var olMouseX = 0, olMouseY = 0;

document.addEventListener("mousemove", function (e) {
  olMouseX = e.pageX;
  olMouseY = e.pageY;
});

function overlib(text) {
  var div = document.getElementById("overDiv");
  if (!div) {
    div = document.createElement("div");
    div.id = "overDiv";
    div.style.position = "absolute";
    div.style.zIndex = 1000;
    document.body.appendChild(div);
  }
  var width = 200, height = 100, above = false, image = null;
  for (var i = 1; i < arguments.length; i++) {
    if (arguments[i] === FGBACKGROUND) image = arguments[++i];
    else if (arguments[i] === WIDTH) width = arguments[++i];
    else if (arguments[i] === HEIGHT) height = arguments[++i];
    else if (arguments[i] === ABOVE) above = true;
  }
  div.innerHTML = text;
  div.style.width = width + "px";
  div.style.height = height + "px";
  div.style.border = "1px solid #666";
  div.style.background = image ? "#fff url('" + image + "') no-repeat" : "#fff";
  div.style.left = (olMouseX + 10) + "px";
  div.style.top = (above ? olMouseY - height - 10 : olMouseY + 10) + "px";
  div.style.visibility = "visible";
  return true;
}

function nd() {
  var div = document.getElementById("overDiv");
  if (div) div.style.visibility = "hidden";
  return true;
}
