// Behaviour of the concept links and link boxes. The page sets "service", the URL of this
// web application.

function highlight(id) {
  var el = document.getElementById(id);
  if (el) el.style.backgroundColor = "#ffff99";
}

function unhighlight(id) {
  var el = document.getElementById(id);
  if (el) el.style.backgroundColor = "";
}

// Fetches the link box of term "id" and shows it by "node"; a link around the term is sent
// along, so the box can offer the original link.
function linkbox(id, node) {
  var url = service + "/kain/?getbox=" + id;
  for (var a = node; a && a.nodeType == 1; a = a.parentNode) {
    if (a.tagName.toLowerCase() == "a" && a.href) {
      url += "&href=" + encodeURIComponent(a.href) + "&txt=" + encodeURIComponent(a.textContent);
      break;
    }
  }
  var req = new XMLHttpRequest();
  req.open("GET", url, true);
  req.onreadystatechange = function () {
    if (req.readyState != 4 || req.status != 200) return;
    var holder = document.createElement("div");
    holder.innerHTML = req.responseText;
    var box = holder.querySelector(".linkbox");
    if (!box) return;
    removeLinkbox(box.id);
    var rect = node.getBoundingClientRect();
    box.style.left = (rect.left + window.pageXOffset) + "px";
    box.style.top = (rect.bottom + window.pageYOffset + 2) + "px";
    document.body.appendChild(box);
  };
  req.send(null);
}

function removeLinkbox(id) {
  var el = document.getElementById(id);
  if (el) el.parentNode.removeChild(el);
}

function toggleDisplay(id, shown) {
  var el = document.getElementById(id);
  if (!el) return;
  el.style.display = window.getComputedStyle(el).display == "none" ? shown : "none";
}

// accordion lists
function toggle(n) {
  toggleDisplay("L" + n, "block");
}

// keyword summaries
function toggleSummary(n) {
  toggleDisplay("L" + n, "inline");
}

// links beyond the top three
function toggleSpotlight(n) {
  toggleDisplay("L" + n, "block");
}
